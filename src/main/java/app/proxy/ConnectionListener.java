package app.proxy;

import java.io.InterruptedIOException;

/**
 * Tracks open calls; awaitCapacity may block and throws when interrupted.
 */
public interface ConnectionListener {
    void onOpened(j9.m call);

    void onClosed(j9.m call);

    void awaitCapacity() throws InterruptedIOException;
}
