package tv.fenreren.android.livetv;

import android.os.Handler;
import android.os.Looper;
import java.util.function.BooleanSupplier;

/**
 * Checks that the first frame is a real picture (not black) before the channel counts as
 * playing. Each check is a Runnable posted on {@code handler}; {@link #cancel()} drops the pending
 * one and advances {@code generation} so a check already running is ignored.
 */
public final class PictureMonitor {
    public final Handler handler;
    public BooleanSupplier readyCallback;
    public long lastChangeMs;
    public int stableSamples;
    public long startedAt;
    public int generation;
    public Runnable pendingCheck;

    public PictureMonitor() {
        this(new Handler(Looper.getMainLooper()));
    }

    public PictureMonitor(Handler handler) {
        this.handler = handler;
    }

    public final void cancel() {
        generation++;
        Runnable check = pendingCheck;
        if (check != null) handler.removeCallbacks(check);
        pendingCheck = null;
    }
}
