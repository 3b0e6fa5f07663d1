package callbacks;

/**
 * A step handed to the UI thread (kind 3: the update screen receives the loaded policy, or null
 * when none could be loaded, and whether a fresh policy was saved).
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;
    public final boolean flag;

    public UiTask(int kind, Object target, Object arg, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.flag = flag;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet: Self-update: policy check, APK download and verification, update screen");
    }
}
