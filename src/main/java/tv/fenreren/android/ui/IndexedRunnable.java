/*
 * When run, hands a stored int to VideoPlayerView.onFrameRendered. PlayerEventListener runs it on
 * the first rendered frame, and both kinds pass the same value.
 */
package tv.fenreren.android.ui;

public final class IndexedRunnable implements Runnable {
    public final int kind;
    public final VideoPlayerView owner;
    public final int value;

    public IndexedRunnable(VideoPlayerView owner, int value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 0) {
            owner.onFrameRendered(value);
        } else {
            owner.onFrameRendered(value);
        }
    }
}
