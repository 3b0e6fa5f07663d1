/*
 * Immutable traffic counters: bytes in and out, current and total connection counts, and uptime in
 * seconds. The no-argument constructor gives all zeros. equals, hashCode and toString cover all
 * five fields, and since every field is a primitive, none can be null.
 */
package app.vpnclient;

public final class TrafficStats {
    public final long bytesIn;
    public final long bytesOut;
    public final int activeConnections;
    public final long totalConnections;
    public final long uptimeSeconds;

    /**
     * Delegates to the full constructor with every counter zero, so new TrafficStats() equals any
     * other all-zero instance.
     */
    public TrafficStats() {
        this(0L, 0L, 0, 0L, 0L);
    }

    public TrafficStats(
            long bytesIn,
            long bytesOut,
            int activeConnections,
            long totalConnections,
            long uptimeSeconds
    ) {
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
        this.activeConnections = activeConnections;
        this.totalConnections = totalConnections;
        this.uptimeSeconds = uptimeSeconds;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TrafficStats that)) return false;
        return bytesIn == that.bytesIn &&
               bytesOut == that.bytesOut &&
               activeConnections == that.activeConnections &&
               totalConnections == that.totalConnections &&
               uptimeSeconds == that.uptimeSeconds;
    }

    @Override public int hashCode() {
        // For an all-zero instance every step computes 31 * 0 + 0, giving a hash of 0.
        int result = Long.hashCode(bytesIn);
        result = 31 * result + Long.hashCode(bytesOut);
        result = 31 * result + activeConnections;
        result = 31 * result + Long.hashCode(totalConnections);
        result = 31 * result + Long.hashCode(uptimeSeconds);
        return result;
    }

    @Override public String toString() {
        return "TrafficStats(" +
               "bytesIn=" + bytesIn + ", " +
               "bytesOut=" + bytesOut + ", " +
               "activeConnections=" + activeConnections + ", " +
               "totalConnections=" + totalConnections + ", " +
               "uptimeSeconds=" + uptimeSeconds + ")";
    }
}
