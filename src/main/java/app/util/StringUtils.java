package app.util;

/**
 * Thread creation with a name and the daemon flag, e.g. ("FenreRen watch history", true); daemon
 * threads do not keep the process alive.
 */
public final class StringUtils {
    private StringUtils() {}

    public static Thread createThread(Runnable runnable, String name, boolean daemon) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(daemon);
        return thread;
    }
}
