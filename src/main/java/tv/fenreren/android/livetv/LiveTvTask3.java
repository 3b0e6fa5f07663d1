/*
 * Runs one of four static LiveTvActivity operations, chosen by mode, and passes each the activity
 * and the cancel tracker, so any of them can be handed over as a Runnable.
 */
package tv.fenreren.android.livetv;

public final class LiveTvTask3 implements Runnable {
    public final int mode;
    public final PlaylistCancelTracker target;
    public final LiveTvActivity activity;

    public LiveTvTask3(int mode, LiveTvActivity activity, PlaylistCancelTracker target) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                LiveTvActivity.onLegacyCatalogRefreshed(activity, target);
                return;
            case 1:
                LiveTvActivity.refreshLegacyCatalog(activity, target);
                return;
            case 2:
                LiveTvActivity.searchEntireGuideTask(activity, target);
                return;
            // Every mode other than 0, 1 and 2 runs the background catalogue refresh.
            default:
                LiveTvActivity.refreshCatalogInBackgroundTask(activity, target);
                return;
        }
    }
}
