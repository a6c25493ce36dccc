// Stand-in for com.takisoft.datetimepicker.widget.TimePicker (com.takisoft.datetimepicker:datetimepicker,
// not served here): the view type that TimePickerDialog.OnTimeSetListener.onTimeSet receives.
package com.takisoft.datetimepicker.widget;

import android.content.Context;

/**
 * The platform time picker under the library's name.
 */
public class TimePicker extends android.widget.TimePicker {
    public TimePicker(Context context) {
        super(context);
    }
}
