package executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executors by kind: kind 1 runs each task on the main thread (posted, e.g. the callback after the
 * WebView proxy override is cleared); any other kind runs it at once on the calling thread.
 */
public final class Callback implements Executor {
    public final int kind;

    public Callback(int kind) {
        this.kind = kind;
    }

    @Override
    public void execute(Runnable runnable) {
        if (kind == 1) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }
}
