/*
 * Runs one of several player-screen actions on a DvrPlayerActivity, chosen by the integer code
 * given at construction, so one Runnable class can be posted for each queued or delayed task.
 */
package tv.fenreren.android.livetv;

public final class DvrActionRunnable implements Runnable {
    public final int action;
    public final DvrPlayerActivity activity;

    public DvrActionRunnable(DvrPlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Codes 0 to 6 each map to one activity step, with 3 going through onBackPressed; any
        // other code, negatives included, shows the controls.
        switch (action) {
            case 0:
                DvrPlayerActivity.hideControls(activity);
                break;
            case 1:
                DvrPlayerActivity.updateProgress(activity);
                break;
            case 2:
                DvrPlayerActivity.hideOverlay(activity);
                break;
            case 3:
                activity.onBackPressed();
                break;
            case 4:
                DvrPlayerActivity.retryPlayback(activity);
                break;
            case 5:
                DvrPlayerActivity.updateClock(activity);
                break;
            case 6:
                DvrPlayerActivity.hideStatusMessage(activity);
                break;
            default:
                DvrPlayerActivity.showControls(activity);
                break;
        }
    }
}
