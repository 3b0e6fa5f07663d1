/*
 * Runnable that passes its player to one of two static LiveTvMediaPlayer calls, chosen by kind.
 */
package tv.fenreren.android.livetv;

public final class ActionRunner implements Runnable {
    public final LiveTvMediaPlayer listener;
    public final int kind;

    public ActionRunner(final LiveTvMediaPlayer listener, final int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Kind 0 selects startPlayer; any other value selects pausePlayer.
        if (this.kind == 0) {
            LiveTvMediaPlayer.startPlayer(this.listener);
        } else {
            LiveTvMediaPlayer.pausePlayer(this.listener);
        }
    }
}
