package tasks;

import tv.fenreren.android.sports.SportsActivity;

/**
 * Timed steps by kind: kind 8 refreshes the sports events quietly and repeats every 15 s while the
 * screen is resumed (e.g. at 15 s, 30 s, 45 s); kind 20 is a playback tracker's 5 s request timeout
 * (target a telemetry.PlaybackTracker).
 */
public final class ProxyRefreshTask implements Runnable {
    public final int kind;
    public final Object target;

    public ProxyRefreshTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 8) {
            SportsActivity activity = (SportsActivity) target;
            activity.loadEvents(false);
            // The reload above runs even when the screen is paused; only the repeat stops.
            if (activity.resumed && !activity.destroyed) {
                // Removing first keeps a single pending refresh if this task was also posted
                // elsewhere, so no second 15 s loop starts.
                activity.mainHandler.removeCallbacks(this);
                activity.mainHandler.postDelayed(this, 15000L);
            }
            return;
        }
        // Kind 20: no video 5 s after the request counts as buffering from then on (one "buffering"
        // event); the 30 s stall check then reports "stalled" if video still has not come.
        telemetry.AttemptState attempt = ((telemetry.PlaybackTracker) target).attempt;
        // Only an active attempt still waiting for video starts buffering.
        if (attempt.active && !attempt.videoConfirmed) attempt.startBuffering();
    }
}
