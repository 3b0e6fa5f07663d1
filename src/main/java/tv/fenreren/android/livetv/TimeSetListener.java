/*
 * Writes the hour of day (0 to 23) and the minute picked in a time-picker dialog into the caller's
 * Calendar, then runs the callback. The callback therefore sees the updated calendar, and the date
 * and the other fields are left as they were.
 */
package tv.fenreren.android.livetv;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final Calendar calendar;
    public final Runnable onComplete;

    public TimeSetListener(Calendar calendar, Runnable onComplete) {
        this.calendar = calendar;
        this.onComplete = onComplete;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        int defaultCode = RecordingsActivity.DEFAULT_CODE;
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        onComplete.run();
    }
}
