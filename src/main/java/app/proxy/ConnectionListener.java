/*
 * Lifecycle hooks for calls; ListeningSource calls onClosed when its body source closes.
 */
package app.proxy;

import java.io.InterruptedIOException;

public interface ConnectionListener {
    void onOpened(okhttp3.Call call);

    void onClosed(okhttp3.Call call);

    void awaitCapacity() throws InterruptedIOException;
}
