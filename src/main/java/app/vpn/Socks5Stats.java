/*
 * Immutable snapshot of SOCKS server counters: bytes in each direction, currently active
 * connections and a total connection count, with value-based equals, hashCode and toString.
 */
package app.vpn;

public final class Socks5Stats {
    public final long bytesIn;
    public final long bytesOut;
    public final int activeConnections;
    public final long totalConnections;

    /**
     * The constructor takes activeConnections first, unlike the field order, so callers must pass
     * arguments in this order.
     */
    public Socks5Stats(int activeConnections, long bytesIn, long bytesOut, long totalConnections) {
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
        this.activeConnections = activeConnections;
        this.totalConnections = totalConnections;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Socks5Stats)) {
            return false;
        }
        Socks5Stats socks5Stats = (Socks5Stats) obj;
        return this.bytesIn == socks5Stats.bytesIn && this.bytesOut == socks5Stats.bytesOut && this.activeConnections == socks5Stats.activeConnections && this.totalConnections == socks5Stats.totalConnections;
    }

    public final int hashCode() {
        long inBytes = this.bytesIn;
        long outBytes = this.bytesOut;
        long total = this.totalConnections;
        // Each long is folded into an int by XORing its high and low halves, the same as
        // Long.hashCode, before the fields are combined with factor 31.
        return (((((((int) (inBytes ^ (inBytes >>> 32))) * 31) + ((int) (outBytes ^ (outBytes >>> 32)))) * 31) + this.activeConnections) * 31) + ((int) (total ^ (total >>> 32)));
    }

    public final String toString() {
        return "Socks5Stats(bytesIn=" + this.bytesIn + ", bytesOut=" + this.bytesOut + ", activeConnections=" + this.activeConnections + ", totalConnections=" + this.totalConnections + ')';
    }
}
