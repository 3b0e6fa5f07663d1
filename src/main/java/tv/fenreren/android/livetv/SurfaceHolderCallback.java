/*
 * Relays SurfaceHolder events to a LiveVlcPlayer. Events from any holder other than the player's
 * current surfaceHolder are ignored, so a replaced surface has no effect. Creation and size
 * changes post a PlayerResumeTask to the main handler with the output target read at callback
 * time. Destruction is passed on directly.
 */
package tv.fenreren.android.livetv;

import android.view.SurfaceHolder;

public final class SurfaceHolderCallback implements SurfaceHolder.Callback {
    public final LiveVlcPlayer owner;

    public SurfaceHolderCallback(LiveVlcPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LiveVlcPlayer player = owner;
        if (holder == player.surfaceHolder) {
            Object target = player.videoOutputTarget;
            player.mainHandler.post(new PlayerResumeTask(player, target, 0));
            // The size is applied immediately, while the resume task waits in the main handler's
            // queue.
            player.setSurfaceSize(width, height);
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        LiveVlcPlayer player = owner;
        if (holder == player.surfaceHolder) {
            Object target = player.videoOutputTarget;
            player.mainHandler.post(new PlayerResumeTask(player, target, 0));
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        LiveVlcPlayer player = owner;
        if (holder == player.surfaceHolder) {
            player.onSurfaceDestroyed();
        }
    }
}
