/*
 * Immutable snapshot sent as a heartbeat: the device id and public key, the two mode flags,
 * battery level and network type, byte counters, the active connection count, and the config and
 * app versions. The constructor only assigns. equals compares all eleven fields, hashCode combines
 * them in the same order with a multiplier of 31, and toString lists them in that order.
 */
package app.vpnclient;

import java.util.Objects;

public final class HeartbeatRequest {
    public final String deviceId;
    public final String publicKey;
    public final boolean forwardMode;
    public final boolean reverseMode;
    public final int batteryLevel;
    public final String networkType;
    /**
     * The byte counters are longs, so totals past 2,147,483,647 bytes still fit without wrapping.
     */
    public final long bytesIn;
    public final long bytesOut;
    public final int activeConnections;
    public final int configVersion;
    public final String appVersion;

    public HeartbeatRequest(
            String deviceId,
            String publicKey,
            boolean forwardMode,
            boolean reverseMode,
            int batteryLevel,
            String networkType,
            long bytesIn,
            long bytesOut,
            int activeConnections,
            int configVersion,
            String appVersion
    ) {
        this.deviceId = deviceId;
        this.publicKey = publicKey;
        this.forwardMode = forwardMode;
        this.reverseMode = reverseMode;
        this.batteryLevel = batteryLevel;
        this.networkType = networkType;
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
        this.activeConnections = activeConnections;
        this.configVersion = configVersion;
        this.appVersion = appVersion;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        // Reference fields go through Objects.equals, so equality itself tolerates nulls;
        // primitives are compared with ==.
        if (!(o instanceof HeartbeatRequest that)) return false;
        return Objects.equals(deviceId, that.deviceId) &&
               Objects.equals(publicKey, that.publicKey) &&
               forwardMode == that.forwardMode &&
               reverseMode == that.reverseMode &&
               batteryLevel == that.batteryLevel &&
               Objects.equals(networkType, that.networkType) &&
               bytesIn == that.bytesIn &&
               bytesOut == that.bytesOut &&
               activeConnections == that.activeConnections &&
               configVersion == that.configVersion &&
               Objects.equals(appVersion, that.appVersion);
    }

    @Override public int hashCode() {
        // deviceId, publicKey, networkType and appVersion have hashCode called on them directly,
        // so all four must be non-null before an instance is hashed, for example as a map key or
        // set member, or a NullPointerException is thrown.
        int result = deviceId.hashCode();
        result = 31 * result + publicKey.hashCode();
        // Boolean.hashCode gives 1231 for true and 1237 for false, so each mode flag shifts the
        // hash.
        result = 31 * result + Boolean.hashCode(forwardMode);
        result = 31 * result + Boolean.hashCode(reverseMode);
        result = 31 * result + batteryLevel;
        result = 31 * result + networkType.hashCode();
        // Each 64-bit counter is folded to 32 bits before mixing. Because the running result is
        // multiplied by 31 at every step, swapping the values of bytesIn and bytesOut usually
        // changes the hash.
        result = 31 * result + Long.hashCode(bytesIn);
        result = 31 * result + Long.hashCode(bytesOut);
        result = 31 * result + activeConnections;
        result = 31 * result + configVersion;
        result = 31 * result + appVersion.hashCode();
        return result;
    }

    @Override public String toString() {
        return "HeartbeatRequest(" +
               "deviceId=" + deviceId + ", " +
               "publicKey=" + publicKey + ", " +
               "forwardMode=" + forwardMode + ", " +
               "reverseMode=" + reverseMode + ", " +
               "batteryLevel=" + batteryLevel + ", " +
               "networkType=" + networkType + ", " +
               "bytesIn=" + bytesIn + ", " +
               "bytesOut=" + bytesOut + ", " +
               "activeConnections=" + activeConnections + ", " +
               "configVersion=" + configVersion + ", " +
               "appVersion=" + appVersion + ")";
    }
}
