package app.foreground;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.dispatch.NamedThreadFactory;

/**
 * The single background thread for recovery diagnostics ("FenreRen recovery diagnostics"); it is
 * created when the class is first used and stops after 30 s without work.
 */
public final class RecoveryExecutor {
    public static final ThreadPoolExecutor executor;

    static {
        // One thread with an unbounded queue: tasks run one at a time in order and are not refused
        // for lack of room.
        executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory(15));
        // Lets the only thread end after 30 s idle; the next task starts a new one.
        executor.allowCoreThreadTimeOut(true);
    }

    private RecoveryExecutor() {}
}
