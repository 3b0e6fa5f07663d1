/*
 * Builds threads for executors, with name and setup chosen by an integer kind fixed when the
 * factory is constructed. Most kinds go through StringUtils.createThread with a descriptive name
 * and a true flag. A few kinds differ. Kind 7 builds a plain Thread. Kind 8 builds a daemon thread
 * numbered from a shared counter. Kind 27 leaves creation to MainActivity. Kind 18 reads the
 * foreground service's SDK field before creating its thread.
 */
package app.dispatch;

import java.util.concurrent.ThreadFactory;

import app.callback.RequestInterceptor;
import app.sdkrunner.PopDroidSdk;
import app.util.StringUtils;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.sdk.PopDroidForegroundService;

/**
 * Creates the app's worker threads, naming each one after the kind of work it runs.
 */
public final class NamedThreadFactory implements ThreadFactory {

    /**
     * Fixed for the factory's lifetime, so every thread one factory makes shares a name, except
     * kind 8, whose names carry an increasing number.
     */
    public final int threadKind;

    public NamedThreadFactory(int tag) {
        this.threadKind = tag;
    }

    /**
     * Picks the thread name from the kind fixed at construction; unlisted kinds, including any new
     * one, fall to the default "FenreRen product events" thread.
     */
    public Thread newThread(Runnable runnable) {
        // Only the kind-8 branch uses this local, because it must set the daemon flag after
        // construction.
        Thread thread;
        switch (threadKind) {
            case 1:
                return StringUtils.createThread(runnable, "FenreRen diagnostics", true);
            case 2:
                return StringUtils.createThread(runnable, "FenreRen memory sampler", true);
            case 3:
                return StringUtils.createThread(runnable, "FenreRen device context", true);
            case 4:
                return StringUtils.createThread(runnable, "FenreRen HLS resolve", true);
            case 5:
                return StringUtils.createThread(runnable, "FenreRen download metadata", true);
            case 6:
                return StringUtils.createThread(runnable, "FenreRen HLS download", true);
            case 9:
                return StringUtils.createThread(runnable, "FenreRen callbacks", true);
            case 10:
                return StringUtils.createThread(runnable, "Onboarding events", true);
            case 11:
                return StringUtils.createThread(runnable, "FenreRen watch history", true);
            case 12:
                return StringUtils.createThread(runnable, "FenreRen download cleanup", true);
            case 13:
                return StringUtils.createThread(runnable, "live-route-startup", true);
            case 14:
                return StringUtils.createThread(runnable, "live-tls-proxy", true);
            case 15:
                return StringUtils.createThread(runnable, "FenreRen recovery diagnostics", true);
            case 16:
                return StringUtils.createThread(runnable, "FenreRen Home recovery", true);
            case 17:
                return StringUtils.createThread(runnable, "FenreRen native health", true);
            case 19:
                return StringUtils.createThread(runnable, "FenreRen service readiness", true);
            case 20:
                return StringUtils.createThread(runnable, "FenreRen country search", true);
            case 21:
                return StringUtils.createThread(runnable, "Live TV recovery reports", true);
            case 22:
                return StringUtils.createThread(runnable, "FenreRen WebView startup", true);
            case 23:
                return StringUtils.createThread(runnable, "FenreRen poster", true);
            case 24:
                return StringUtils.createThread(runnable, "FenreRen Firebase analytics", true);
            case 25:
                return StringUtils.createThread(runnable, "Analytics journal", true);
            case 26:
                return StringUtils.createThread(runnable, "FenreRen battery status", true);
            case 0:
                return StringUtils.createThread(runnable, "FenreRen announcement state", true);
            case 7:
                // A bare Thread constructor inherits daemon status and priority from the creating
                // thread, rather than taking the true flag the other kinds pass.
                return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
            case 8:
                // The counter is shared and incremented atomically, so threads created
                // concurrently still get distinct suffixes such as -1 and -2.
                thread = new Thread(runnable, "fenreren-dns-" + RequestInterceptor.dnsThreadCounter.incrementAndGet());
                // Set by hand because this path skips createThread; as a daemon, the thread will
                // not keep the process's JVM from exiting.
                thread.setDaemon(true);
                return thread;
            case 18:
                // Touches the service's SDK holder before the heartbeat thread exists.
                PopDroidSdk sdk = PopDroidForegroundService.popDroidSdk;
                return StringUtils.createThread(runnable, "FenreRen heartbeat", true);
            case 27:
                // Kind 27 delegates name and settings entirely to MainActivity.newWorkerThread.
                return MainActivity.newWorkerThread(runnable);
            default:
                return StringUtils.createThread(runnable, "FenreRen product events", true);
        }
    }
}
