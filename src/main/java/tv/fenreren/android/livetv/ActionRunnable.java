package tv.fenreren.android.livetv;

/**
 * Kind 9: the live picture check's action for one media id (PlayerEventListener hands it to the
 * picture monitor; BlackScreenDetector runs it once the frame stayed black).
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public ActionRunnable(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException(LiveTvActivity.NOT_YET);
    }
}
