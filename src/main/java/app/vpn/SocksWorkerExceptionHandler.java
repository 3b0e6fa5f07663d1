/*
 * Coroutine exception handler for SOCKS worker coroutines: because it is keyed by
 * CoroutineExceptionHandler.Key, it receives uncaught failures from coroutines whose context
 * contains it.
 */
package app.vpn;

import android.util.Log;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class SocksWorkerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public final SocksServer server;

    public SocksWorkerExceptionHandler(SocksServer server) {
        super(CoroutineExceptionHandler.Key);
        this.server = server;
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable error) {
        // Cancellation is normal shutdown, so it is neither counted nor logged; every other
        // failure increments the server's droppedCount and logs a warning.
        if (error instanceof CancellationException) {
            return;
        }
        this.server.droppedCount.incrementAndGet();
        Log.w("SkyShield/Socks5Server", "SOCKS worker stopped unexpectedly", error);
    }
}
