/*
 * Hides the gesture HUD in two steps: mode 0 fades the host's HUD view to transparent over 180 ms,
 * then runs a new mode 1 instance as the animation's end action, which sets the view GONE.
 */
package tv.fenreren.android.ui;

import android.view.View;

public final class HudHideRunnable implements Runnable {
    public final int mode;
    public final PlayerGestureHandler host;

    public HudHideRunnable(PlayerGestureHandler host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PlayerGestureHandler ctx = host;
                // Nothing happens when no HUD has been built yet.
                if (ctx.hudView != null) {
                    ctx.hudView.animate().alpha(0f).setDuration(180)
                        .withEndAction(new HudHideRunnable(ctx, 1)).start();
                }
                return;
            default:
                host.hudView.setVisibility(View.GONE);
                return;
        }
    }
}
