/*
 * Performs one sports-screen action chosen by number: clear the search text, restore focus, close
 * the screen, call loadEvents(true), step one day back, or open a date picker. Any value outside 0
 * to 5 steps one day forward.
 */
package app.callbacks;

import android.app.DatePickerDialog;

import java.util.Calendar;

import tv.fenreren.android.sports.SportsActivity;

public final class SportsActionTask implements Runnable {

    public final SportsActivity activity;
    public final int action;

    public SportsActionTask(SportsActivity activity, int actionType) {
        this.action = actionType;
        this.activity = activity;
    }

    @Override
    public void run() {
        int action = this.action;
        SportsActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.searchField.setText("");
                break;
            case 1:
                activity.restoreFocus();
                break;
            case 2:
                activity.finish();
                break;
            case 3:
                activity.loadEvents(true);
                break;
            case 4:
                activity.shiftDay(-1);
                break;
            case 5:
                // Date picker limited to 30 days around the current time.
                Calendar cal = activity.selectedDay;
                // The picker opens on activity.selectedDay, and DateSetListener receives the
                // chosen date.
                DatePickerDialog picker = new DatePickerDialog(activity,
                        new DateSetListener(activity),
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                // 30L keeps the product in long arithmetic: 30 × 24 × 60 × 60 × 1000 is
                // 2,592,000,000 ms, above the int maximum of 2,147,483,647, so int arithmetic
                // would overflow.
                picker.getDatePicker().setMinDate(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
                picker.getDatePicker().setMaxDate(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
                picker.show();
                break;
            default:
                activity.shiftDay(1);
                break;
        }
    }
}
