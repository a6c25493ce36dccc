// Stand-in for com.takisoft.datetimepicker.TimePickerDialog (com.takisoft.datetimepicker:datetimepicker,
// not served here). Only what preferencex-datetimepicker's TimePickerPreferenceDialogFragmentCompat
// calls: the constructor, setButton (from AlertDialog), onClick and OnTimeSetListener.
package com.takisoft.datetimepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.takisoft.datetimepicker.widget.TimePicker;

/**
 * Dialog holding one time picker; the positive button hands the picked time to the listener.
 */
public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    private final TimePicker picker;
    private final OnTimeSetListener listener;

    /**
     * This stub adds no buttons itself, unlike the library dialog, whose constructor sets OK and
     * Cancel; here buttons come only from setButton.
     */
    public TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context);
        this.listener = listener;
        picker = new TimePicker(context);
        picker.setIs24HourView(is24HourView);
        picker.setCurrentHour(hourOfDay);
        picker.setCurrentMinute(minute);
        setView(picker);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && listener != null) {
            listener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute());
        }
    }
}
