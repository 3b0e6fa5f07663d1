/*
 * Task that reposts itself. Kind 0 refreshes a PlayerController every 500 ms until its stopped
 * flag is set. Any other kind refreshes a RecordingsActivity every 5000 ms.
 */
package tv.fenreren.android.livetv;

public final class PeriodicRefreshTask implements Runnable {
    public final int kind;
    public final Object target;

    public PeriodicRefreshTask(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                // Once stopped is true, the task returns without reposting, which ends the loop.
                if (!((PlayerController) this.target).stopped) {
                    ((PlayerController) this.target).refresh();
                    ((PlayerController) this.target).handler.postDelayed(this, 500L);
                }
                return;
            default: {
                final RecordingsActivity activity = (RecordingsActivity) this.target;
                activity.refreshRecordings();
                // No flag is checked in this branch, so each run schedules the next one.
                activity.mainHandler.postDelayed((Runnable) this, 5000L);
                return;
            }
        }
    }
}
