package app.host;

import tv.fenreren.android.MainActivity;

/**
 * Holds the main screen for a deferred download step, e.g. DetailsRefreshTask checks that
 * {@code holder.activity} still shows the same details page before opening a dialog.
 */
public final class ActivityHolder {
    public final MainActivity activity;

    /**
     * The activity is held strongly for as long as this holder is kept.
     */
    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
