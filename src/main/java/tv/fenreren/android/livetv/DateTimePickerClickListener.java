/*
 * Click listener that opens a date picker when mode is 0 and a time picker for any other mode,
 * with both seeded from the shared Calendar. The chosen values are handled by DateSetListener or
 * TimeSetListener, which get the same Calendar and callback.
 */
package tv.fenreren.android.livetv;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Calendar;


/** Opens date and time pickers for a calendar. */
public final class DateTimePickerClickListener implements View.OnClickListener {
    public final int mode;
    public final LiveTvActivity activity;
    public final Calendar calendar;
    public final Runnable callback;

    public DateTimePickerClickListener(LiveTvActivity activity, Calendar calendar, Runnable callback, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.calendar = calendar;
        this.callback = callback;
    }

    @Override
    public final void onClick(View ignored) {
        final LiveTvActivity activity = this.activity;
        final Calendar calendar = this.calendar;
        final Runnable callback = this.callback;
        final int requestCode = RecordingsActivity.DEFAULT_CODE;
        switch (mode) {
            case 0: {
                DateSetListener listener = new DateSetListener(calendar, callback);
                // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; MONTH is
                // zero-based, which is the form DatePickerDialog expects.
                new DatePickerDialog(activity, listener, calendar.get(1), calendar.get(2), calendar.get(5)).show();
                return;
            }
            default: {
                TimeSetListener listener = new TimeSetListener(calendar, callback);
                // Fields 11 and 12 are HOUR_OF_DAY and MINUTE, and the dialog uses a 24-hour clock
                // only when the device setting asks for it.
                new TimePickerDialog(activity, listener, calendar.get(11), calendar.get(12), DateFormat.is24HourFormat(activity)).show();
            }
        }
    }
}
