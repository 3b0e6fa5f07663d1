/*
 * Immutable heartbeat reply: a success flag; flags asking the client to disconnect, update its
 * config, restart the proxy or reconnect the tunnel; the config version and heartbeat timing; the
 * proxy status with its check time and failure reason; and error text. The full constructor
 * assigns all thirteen fields. The two-argument constructor builds a failure reply from fixed
 * defaults. equals, hashCode and toString cover every field in the same order.
 */
package app.vpnclient;

import java.util.Objects;

public final class HeartbeatResponse {
    public final boolean success;
    public final boolean disconnect;
    public final boolean updateConfig;
    public final int configVersion;
    public final int heartbeatIntervalSeconds;
    public final int heartbeatJitterSeconds;
    public final boolean restartProxy;
    public final boolean reconnectTunnel;
    /**
     * A boxed Boolean, so it has three states: true, false or null. The failure constructor uses
     * null, and equals and hashCode both handle the null case.
     */
    public final Boolean proxyReady;
    public final long proxyCheckedAt;
    public final String proxyFailureReason;
    public final String errorMessage;
    public final String failureReason;

    public HeartbeatResponse(
            boolean success,
            boolean disconnect,
            boolean updateConfig,
            int configVersion,
            int heartbeatIntervalSeconds,
            int heartbeatJitterSeconds,
            boolean restartProxy,
            boolean reconnectTunnel,
            Boolean proxyReady,
            long proxyCheckedAt,
            String proxyFailureReason,
            String errorMessage,
            String failureReason
    ) {
        this.success = success;
        this.disconnect = disconnect;
        this.updateConfig = updateConfig;
        this.configVersion = configVersion;
        this.heartbeatIntervalSeconds = heartbeatIntervalSeconds;
        this.heartbeatJitterSeconds = heartbeatJitterSeconds;
        this.restartProxy = restartProxy;
        this.reconnectTunnel = reconnectTunnel;
        this.proxyReady = proxyReady;
        this.proxyCheckedAt = proxyCheckedAt;
        this.proxyFailureReason = proxyFailureReason;
        this.errorMessage = errorMessage;
        this.failureReason = failureReason;
    }

    /**
     * Builds a failure reply. success and every flag are false, configVersion is 1, the interval
     * is 30 and the jitter 5 seconds, proxyReady is null, proxyCheckedAt is 0 and
     * proxyFailureReason is "". Only the two message arguments vary, so two failure replies are
     * equal exactly when both messages match.
     */
    public HeartbeatResponse(String errorMessage, String failureReason) {
        this(false, false, false, 1, 30, 5, false, false, null, 0L, "", errorMessage, failureReason);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HeartbeatResponse that)) return false;
        // Timing and version fields take part in equality, so replies that differ only in their
        // interval or jitter seconds are not equal.
        return success == that.success &&
               disconnect == that.disconnect &&
               updateConfig == that.updateConfig &&
               configVersion == that.configVersion &&
               heartbeatIntervalSeconds == that.heartbeatIntervalSeconds &&
               heartbeatJitterSeconds == that.heartbeatJitterSeconds &&
               restartProxy == that.restartProxy &&
               reconnectTunnel == that.reconnectTunnel &&
               Objects.equals(proxyReady, that.proxyReady) &&
               proxyCheckedAt == that.proxyCheckedAt &&
               Objects.equals(proxyFailureReason, that.proxyFailureReason) &&
               Objects.equals(errorMessage, that.errorMessage) &&
               Objects.equals(failureReason, that.failureReason);
    }

    @Override public int hashCode() {
        int result = Boolean.hashCode(success);
        result = 31 * result + Boolean.hashCode(disconnect);
        result = 31 * result + Boolean.hashCode(updateConfig);
        result = 31 * result + configVersion;
        result = 31 * result + heartbeatIntervalSeconds;
        result = 31 * result + heartbeatJitterSeconds;
        result = 31 * result + Boolean.hashCode(restartProxy);
        result = 31 * result + Boolean.hashCode(reconnectTunnel);
        // A null proxyReady hashes to 0, which matches equals treating two nulls as equal; calling
        // hashCode on a null Boolean would throw instead.
        result = 31 * result + (proxyReady == null ? 0 : proxyReady.hashCode());
        result = 31 * result + Long.hashCode(proxyCheckedAt);
        // These three strings are dereferenced directly, so they must be non-null to hash. The
        // failure constructor supplies "" for proxyFailureReason but passes errorMessage and
        // failureReason through as given.
        result = 31 * result + proxyFailureReason.hashCode();
        result = 31 * result + errorMessage.hashCode();
        result = 31 * result + failureReason.hashCode();
        return result;
    }

    @Override public String toString() {
        return "HeartbeatResponse(" +
               "success=" + success + ", " +
               "disconnect=" + disconnect + ", " +
               "updateConfig=" + updateConfig + ", " +
               "configVersion=" + configVersion + ", " +
               "heartbeatIntervalSeconds=" + heartbeatIntervalSeconds + ", " +
               "heartbeatJitterSeconds=" + heartbeatJitterSeconds + ", " +
               "restartProxy=" + restartProxy + ", " +
               "reconnectTunnel=" + reconnectTunnel + ", " +
               "proxyReady=" + proxyReady + ", " +
               "proxyCheckedAt=" + proxyCheckedAt + ", " +
               "proxyFailureReason=" + proxyFailureReason + ", " +
               "errorMessage=" + errorMessage + ", " +
               "failureReason=" + failureReason + ")";
    }
}
