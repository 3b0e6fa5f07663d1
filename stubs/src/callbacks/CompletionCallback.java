// Stand-in for androidx.work's Deferred.asListenableFuture completion handler (androidx.work is not
// served), under the name its caller uses (app.proxy.ProxyUtils.toListenableFuture, kind 1): only the
// members called. It settles the completer from the finished Deferred.
package callbacks;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.Deferred;

/**
 * Completion handler given to Deferred.invokeOnCompletion: no cause sets the Deferred's value, a
 * CancellationException cancels the future and any other cause fails it with that cause.
 */
public final class CompletionCallback implements Function1<Throwable, Unit> {
    public final int kind;
    public final CallbackToFutureAdapter.Completer completer;
    public final Deferred deferred;

    public CompletionCallback(int kind, CallbackToFutureAdapter.Completer completer, Deferred deferred) {
        this.kind = kind;
        this.completer = completer;
        this.deferred = deferred;
    }

    @Override
    public Unit invoke(Throwable cause) {
        if (cause == null) {
            completer.set(deferred.getCompleted());
        } else if (cause instanceof CancellationException) {
            completer.setCancelled();
        } else {
            completer.setException(cause);
        }
        return Unit.INSTANCE;
    }
}
