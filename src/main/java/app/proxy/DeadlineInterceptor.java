package app.proxy;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

/**
 * Caps each call's timeout so a chain of requests cannot exceed one absolute deadline based on
 * System.nanoTime.
 */
public final class DeadlineInterceptor implements f9.y_2 {
    public final long deadlineNanos;

    public DeadlineInterceptor(long deadlineNanos) {
        this.deadlineNanos = deadlineNanos;
    }

    @Override
    public final f9.g0_2 a(k9.g_2 chain) {
        try {
            long nanoTime = this.deadlineNanos - System.nanoTime();
            // Fails before sending if the deadline has already passed.
            if (nanoTime <= 0) {
                throw new SocketTimeoutException("Catalogue recovery deadline");
            }
            v9.h0_2 timeout = chain.a.y;
            long timeoutNanos = timeout.c;
            // Never let the call run past the overall deadline.
            timeout.g(timeoutNanos > 0 ? Math.min(timeoutNanos, nanoTime) : nanoTime, TimeUnit.NANOSECONDS);
            return chain.b(chain.e);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
