/*
 * Applies a date chosen in the date picker to the sports screen: it stores the date in
 * selectedDay, refreshes the date label, then reloads events with the argument true.
 */
package app.callbacks;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import tv.fenreren.android.sports.SportsActivity;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {
    public final SportsActivity activity;

    public DateSetListener(final SportsActivity sportsActivity) {
        super();
        this.activity = sportsActivity;
    }

    @Override
    public final void onDateSet(final DatePicker datePicker, final int year, final int month, final int dayOfMonth) {
        this.activity.selectedDay.set(year, month, dayOfMonth);
        this.activity.updateDateLabel();
        this.activity.loadEvents(true);
    }
}
