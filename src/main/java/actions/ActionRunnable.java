package actions;

import telemetry.AttemptState;
import telemetry.PlaybackTracker;

/**
 * Kind 6 (app.control.PermissionController): the follow-up once the VPN permission result is
 * reported. Kind 14: a playback tracker's stall check, run 30 s after a request unless cancelled: if the
 * attempt is still active and has not confirmed video, it is marked stall-pending and reported as
 * buffering, or, when already buffering, a "stalled" event is sent.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Any kind other than 6 is taken to be the stall check, so target must then be a
        // PlaybackTracker.
        if (kind == 6) {
            // Kind 6: the VPN permission result was reported; it is marked delivered, so a second
            // report does nothing, and the main screen's next step is posted.
            app.control.PermissionController controller = (app.control.PermissionController) target;
            controller.resultDelivered = true;
            controller.activity.getWindow().getDecorView().post(controller.callback);
            return;
        }
        PlaybackTracker tracker = (PlaybackTracker) target;
        AttemptState attempt = tracker.attempt;
        // Cleared before the checks, so a later request can schedule a new check even when this
        // one returns early.
        tracker.requestPending = false;
        if (!attempt.active || attempt.paused || attempt.videoConfirmed || attempt.stallPending) return;
        // Set before reporting, so a repeated check for the same attempt stops at the guard above.
        attempt.stallPending = true;
        // A negative start means not yet buffering. The first stall only starts buffering, and a
        // later one sends "stalled".
        if (attempt.bufferStartMs < 0) {
            attempt.startBuffering();
        } else {
            attempt.sendEvent("stalled", "no_video_after_30s", null);
        }
    }
}
