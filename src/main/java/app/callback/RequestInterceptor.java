package app.callback;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

/**
 * Bounds a client's calls by an absolute System.nanoTime() deadline; 0 means no deadline and the
 * client is returned as is. Example: a deadline 800 ms away gives a copy with an 800 ms call
 * timeout (at least 1 ms, so a passed deadline still times out at once).
 */
public final class RequestInterceptor {
    /** Numbers the "fenreren-dns-N" resolver threads (NamedThreadFactory kind 8). */
    public static final AtomicInteger dnsThreadCounter = new AtomicInteger();

    private RequestInterceptor() {
    }

    public static OkHttpClient applyDeadline(OkHttpClient client, long deadlineNanos) {
        if (deadlineNanos == 0L) {
            return client;
        }
        // At least 1 ns is kept, so a deadline already passed still yields the smallest timeout
        // rather than none.
        long remaining = Math.max(1L, deadlineNanos - System.nanoTime());
        // A call timeout of 0 means none, so it is treated as unbounded.
        long current = client.callTimeoutMillis() > 0 ? TimeUnit.MILLISECONDS.toNanos(client.callTimeoutMillis()) : Long.MAX_VALUE;
        // A shorter existing timeout wins. A 5 s timeout with 8 s left keeps the client, but with
        // 800 ms left a copy gets 800 ms.
        if (current <= remaining) {
            return client;
        }
        return client.newBuilder().callTimeout(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining)), TimeUnit.MILLISECONDS).build();
    }

    /** The name ProxyAwareCall uses for applyDeadline. */
    public static OkHttpClient prepare(OkHttpClient client, long deadlineNanos) {
        return applyDeadline(client, deadlineNanos);
    }
}
