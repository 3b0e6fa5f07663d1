/*
 * Lets LiveTvActivity hand out one small object per callback, whether it is posted or wrapped in a
 * click listener. The action code is fixed at construction and read on every run.
 */
package tv.fenreren.android.livetv;

/**
 * Dispatches an activity callback by action code, so a single Runnable class serves many posted
 * tasks. Any code from 14 up runs the render-ready step.
 */
public final class LiveTvActionTask implements Runnable {
    public final int action;
    public final LiveTvActivity activity;

    public LiveTvActionTask(LiveTvActivity liveTvActivity, int i) {
        this.action = i;
        this.activity = liveTvActivity;
    }

    @Override
    public final void run() {
        // Negative codes also reach the default, so they run the render-ready step too.
        switch (this.action) {
            case 0:
                LiveTvActivity.selectChannelNow(this.activity);
                return;
            case 1:
                LiveTvActivity.bridgeSelectEngine(this.activity);
                return;
            case 2:
                LiveTvActivity.bridgeOnCreateRunnable(this.activity);
                return;
            case 3:
                LiveTvActivity.runOnCreateRetry(this.activity);
                return;
            case 4:
                LiveTvActivity.onCreateFinished(this.activity);
                return;
            case 5:
                LiveTvActivity liveTvActivity = this.activity;
                // Code 5 calls the activity's own picture-in-picture method directly instead of a
                // static LiveTvActivity entry point.
                liveTvActivity.enterLivePictureInPicture();
                return;
            case 6:
                LiveTvActivity.runOnCreateDeferred(this.activity);
                return;
            case 7:
                LiveTvActivity.applyConfigurationChange(this.activity);
                return;
            case 8:
                LiveTvActivity.runInitialSetup(this.activity);
                return;
            case 9:
                LiveTvActivity.onBufferingTimeout(this.activity);
                return;
            case 10:
                LiveTvActivity.handoffToDvrNow(this.activity);
                return;
            case 11:
                LiveTvActivity.onWindowFocusChangedDeferred(this.activity);
                return;
            case 12:
                // Codes 12 and 13 differ only in the step they pass, -1 for the previous channel
                // and +1 for the next.
                LiveTvActivity.playAdjacentChannel(this.activity, -1);
                return;
            case 13:
                LiveTvActivity.playAdjacentChannel(this.activity, 1);
                return;
            default:
                LiveTvActivity.invokeRenderReady(this.activity);
                return;
        }
    }
}
