/*
 * Immutable registration reply: a success flag, the assigned VPN address and prefix length, the
 * server public key and endpoint, an allowed-IPs string, DNS, config version, heartbeat interval
 * and jitter, and error text. The full constructor assigns all twelve fields. The two-argument
 * constructor builds a failure reply filled with fixed defaults. equals compares every field
 * null-tolerantly, and hashCode combines them in the same order.
 */
package app.vpnclient;

import java.util.Objects;

public final class RegistrationResponse {
    public final boolean success;
    public final String vpnIp;
    /**
     * The prefix length is kept as an int apart from vpnIp, which is a bare address string. The
     * failure default is 32.
     */
    public final int clientPrefixLength;
    public final String serverPublicKey;
    public final String serverEndpoint;
    public final String standbyAllowedIps;
    public final String dns;
    public final int configVersion;
    public final int heartbeatIntervalSeconds;
    public final int heartbeatJitterSeconds;
    public final String errorMessage;
    public final String failureReason;

    public RegistrationResponse(
            boolean success,
            String vpnIp,
            int clientPrefixLength,
            String serverPublicKey,
            String serverEndpoint,
            String standbyAllowedIps,
            String dns,
            int configVersion,
            int heartbeatIntervalSeconds,
            int heartbeatJitterSeconds,
            String errorMessage,
            String failureReason
    ) {
        this.success = success;
        this.vpnIp = vpnIp;
        this.clientPrefixLength = clientPrefixLength;
        this.serverPublicKey = serverPublicKey;
        this.serverEndpoint = serverEndpoint;
        this.standbyAllowedIps = standbyAllowedIps;
        this.dns = dns;
        this.configVersion = configVersion;
        this.heartbeatIntervalSeconds = heartbeatIntervalSeconds;
        this.heartbeatJitterSeconds = heartbeatJitterSeconds;
        this.errorMessage = errorMessage;
        this.failureReason = failureReason;
    }

    public RegistrationResponse(String errorMessage, String failureReason) {
        this(false, "", 32, "", "", "10.8.0.0/24", "1.1.1.1", 1, 30, 5, errorMessage, failureReason);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RegistrationResponse that)) return false;
        return success == that.success &&
               Objects.equals(vpnIp, that.vpnIp) &&
               clientPrefixLength == that.clientPrefixLength &&
               Objects.equals(serverPublicKey, that.serverPublicKey) &&
               Objects.equals(serverEndpoint, that.serverEndpoint) &&
               Objects.equals(standbyAllowedIps, that.standbyAllowedIps) &&
               Objects.equals(dns, that.dns) &&
               configVersion == that.configVersion &&
               heartbeatIntervalSeconds == that.heartbeatIntervalSeconds &&
               heartbeatJitterSeconds == that.heartbeatJitterSeconds &&
               Objects.equals(errorMessage, that.errorMessage) &&
               Objects.equals(failureReason, that.failureReason);
    }

    @Override public int hashCode() {
        int result = Boolean.hashCode(success);
        // All seven String fields are dereferenced here, so each must be non-null before hashing.
        // The failure constructor supplies non-null defaults for five of them and passes the two
        // messages through unchanged.
        result = 31 * result + vpnIp.hashCode();
        result = 31 * result + clientPrefixLength;
        result = 31 * result + serverPublicKey.hashCode();
        result = 31 * result + serverEndpoint.hashCode();
        result = 31 * result + standbyAllowedIps.hashCode();
        result = 31 * result + dns.hashCode();
        result = 31 * result + configVersion;
        result = 31 * result + heartbeatIntervalSeconds;
        result = 31 * result + heartbeatJitterSeconds;
        result = 31 * result + errorMessage.hashCode();
        result = 31 * result + failureReason.hashCode();
        return result;
    }

    @Override public String toString() {
        return "RegistrationResponse(" +
               "success=" + success + ", " +
               "vpnIp=" + vpnIp + ", " +
               "clientPrefixLength=" + clientPrefixLength + ", " +
               "serverPublicKey=" + serverPublicKey + ", " +
               "serverEndpoint=" + serverEndpoint + ", " +
               "standbyAllowedIps=" + standbyAllowedIps + ", " +
               "dns=" + dns + ", " +
               "configVersion=" + configVersion + ", " +
               "heartbeatIntervalSeconds=" + heartbeatIntervalSeconds + ", " +
               "heartbeatJitterSeconds=" + heartbeatJitterSeconds + ", " +
               "errorMessage=" + errorMessage + ", " +
               "failureReason=" + failureReason + ")";
    }
}
