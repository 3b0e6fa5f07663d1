/*
 * Copies the date picked in a date picker into a shared Calendar, then runs a callback so the
 * caller can react to the new value.
 */
package tv.fenreren.android.livetv;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;


public final class DateSetListener implements DatePickerDialog.OnDateSetListener {
    public final Calendar calendar;
    public final Runnable callback;

    public DateSetListener(Calendar calendar, Runnable callback) {
        this.calendar = calendar;
        this.callback = callback;
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int i, int i2, int i3) {
        int i4 = RecordingsActivity.DEFAULT_CODE;
        Calendar calendar = this.calendar;
        // Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH. The picker's month is
        // zero-based like Calendar's, so it is stored as given, and the time fields are left
        // untouched.
        calendar.set(1, i);
        calendar.set(2, i2);
        calendar.set(5, i3);
        this.callback.run();
    }
}
