/*
 * Moves both time keys to local midnight of a date picked in a dialog and warns when that day is
 * far from now.
 */
package ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.Toast;

import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer.ViewerActivity;
import com.drabemex.viewer_pro.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class DatePickerListener implements DatePickerDialog.OnDateSetListener {
    public final ViewerActivity activity;

    @Override
    public final void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Hours, minutes and seconds are zeroed so both keys get the start of the chosen day in
        // the device time zone.
        calendar.set(year, month, dayOfMonth, 0, 0, 0);
        TimeKey.TERTIARY.refresh(calendar.getTimeInMillis());
        TimeKey.SECONDARY.refresh(calendar.getTimeInMillis());
        // convert truncates toward zero, so a date 4 days 23 hours ahead gives 4 and no toast,
        // while one 5 days back gives -5 and a toast.
        long num = TimeUnit.DAYS.convert(calendar.getTimeInMillis() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        // Warn when the chosen date is more than a few days away from now.
        if (Math.abs(num) > 4L) {
            Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.toast_precision, Toast.LENGTH_LONG);
            toast.show();
        }

    }

    public DatePickerListener(ViewerActivity activity) {
        super();
        this.activity = activity;
    }
}
