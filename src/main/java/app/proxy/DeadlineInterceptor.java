/*
 * An OkHttp interceptor that holds every call through it to one absolute deadline, measured on
 * System.nanoTime. It fails at once with SocketTimeoutException once the deadline has passed.
 * Otherwise it shortens the call's timeout to the time left before proceeding.
 */
package app.proxy;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;
import okio.Timeout;

public final class DeadlineInterceptor implements Interceptor {
    public final long deadlineNanos;

    public DeadlineInterceptor(long deadlineNanos) {
        this.deadlineNanos = deadlineNanos;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) {
        try {
            // Time left, e.g. a deadline 5 s ahead gives 5e9 ns; zero or less means already
            // expired.
            long nanoTime = this.deadlineNanos - System.nanoTime();
            if (nanoTime <= 0) {
                throw new SocketTimeoutException("Catalogue recovery deadline");
            }
            Timeout timeout = chain.call().timeout();
            long timeoutNanos = timeout.timeoutNanos();
            // Never let the call run past the overall deadline.
            timeout.timeout(timeoutNanos > 0 ? Math.min(timeoutNanos, nanoTime) : nanoTime, TimeUnit.NANOSECONDS);
            return chain.proceed(chain.request());
        } catch (Throwable thrown) {
            // intercept declares no checked exceptions, so sneakyThrow rethrows the original
            // throwable, checked or not, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
