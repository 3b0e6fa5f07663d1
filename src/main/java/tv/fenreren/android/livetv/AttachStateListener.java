/*
 * Reacts to a view joining or leaving its window, with the action chosen by kind. For an overlay
 * target it only hides the overlay on detach. For a player target it acts only when the view is
 * that player's current video output: it posts a resume task on attach and releases video on
 * detach.
 */
package tv.fenreren.android.livetv;

import android.view.View;

/**
 * Kind 0 targets a ChannelOverlay and kind other than 0 a LiveVlcPlayer; target must match
 * kind or the cast fails.
 */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final int kind;
    public final Object target;

    public AttachStateListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private final void noOp(View view) {
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        switch (this.kind) {
            // An overlay target needs no work on attach.
            case 0:
                return;
            default:
                LiveVlcPlayer compatibilityVideo = (LiveVlcPlayer) this.target;
                Object videoOutputTarget = compatibilityVideo.videoOutputTarget;
                // The identity check ignores events from any other view, so a listener still
                // registered on an old output view cannot resume the player's current output.
                if (view == videoOutputTarget) {
                    // The resume is queued on the player's handler rather than run inside the
                    // attach callback, and it gets the output target that was read once above.
                    compatibilityVideo.handler.post(new PlayerResumeTask(compatibilityVideo, videoOutputTarget, 0));
                    return;
                }
                return;
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        switch (this.kind) {
            case 0:
                ((ChannelOverlay) this.target).hideOverlay();
                return;
            default:
                LiveVlcPlayer compatibilityVideo = (LiveVlcPlayer) this.target;
                // Video is released only for the view the player currently outputs to.
                if (view == compatibilityVideo.videoOutputTarget) {
                    compatibilityVideo.releaseVideo();
                    return;
                }
                return;
        }
    }
}
