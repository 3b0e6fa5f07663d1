package tv.fenreren.android.livetv;

import android.view.View;
import android.widget.TextView;

/**
 * Fades the channel label out over 300 ms, then hides it and restores full opacity for the next
 * show. hideOverlay removes this task from the label before hiding it at once.
 */
public final class FadeOutRunnable implements Runnable {
    public final ChannelOverlay overlay;
    public final int kind;

    public FadeOutRunnable(ChannelOverlay overlay, int kind) {
        this.overlay = overlay;
        this.kind = kind;
    }

    @Override
    public void run() {
        TextView label = overlay.channelLabel;
        // A fade that is already running is cancelled first, so two posts do not stack animations
        // on the label.
        label.animate().cancel();
        label.animate().alpha(0f).setDuration(300L).withEndAction(() -> {
            label.setVisibility(View.GONE);
            // Full opacity is restored after hiding, so the next show of the label is not
            // transparent.
            label.setAlpha(1f);
        }).start();
    }
}
