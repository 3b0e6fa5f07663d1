/*
 * An IOException for rate-limited requests that carries the caller's retryAfter value.
 */
package app.bootstrap;

import java.io.IOException;

public final class RateLimitException extends IOException {
    public final long retryAfter;

    public RateLimitException(long j) {
        super("The media service is rate limiting requests");
        this.retryAfter = j;
    }
}
