/*
 * Runnable that makes one call on a PlaybackController, picked by kind: 0 cancels the load, and
 * any other value reports playback as playing.
 */
package tv.fenreren.android.ui;

import app.proxy.PlaybackController;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final PlaybackController target;

    public ActionRunnable(PlaybackController target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                target.cancelLoad();
                return;
            default:
                target.reportPlaying();
        }
    }
}
