/*
 * Coroutine exception handler that only logs an uncaught worker failure as an error; its key comes
 * from the caller, and unlike the SOCKS handler it logs cancellations too.
 */
package app.vpn;

import android.util.Log;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class VpnWorkerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public VpnWorkerExceptionHandler(CoroutineContext.Key key) {
        super(key);
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable error) {
        Log.e("EasyVPN", "VPN worker failed; recovery remains active", error);
    }
}
