// Stand-in for the "PopDroid" SDK (not served): only the members the app calls.
package app.popdroid.sdk;

/** The SDK runtime; stop() ends it for the process, and later stops do nothing. */
public final class Runtime {
    private static volatile boolean stopped;

    private Runtime() {
    }

    public static synchronized void stop() {
        stopped = true;
    }

    public static boolean isStopped() {
        return stopped;
    }
}
