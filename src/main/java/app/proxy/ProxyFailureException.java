/*
 * Checked exception holding a failure reason and a duration in milliseconds.
 */
package app.proxy;

public final class ProxyFailureException extends Exception {
    public final long durationMillis;
    public final String reason;

    public ProxyFailureException(long j, String str) {
        this.reason = str;
        this.durationMillis = j;
    }
}
