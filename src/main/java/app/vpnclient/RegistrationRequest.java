/*
 * Immutable registration payload holding a device id, public key, app version and forward-mode
 * flag. equals compares those four fields and calls equals on the three strings of this instance.
 * hashCode and toString also fold in fixed values for two settings that have no fields.
 */
package app.vpnclient;

public final class RegistrationRequest {
    public final String deviceId;
    public final String publicKey;
    public final boolean forwardMode;
    public final String appVersion;

    /**
     * The parameters run deviceId, publicKey, appVersion, forwardMode, which differs from the
     * field declaration order, so positional callers must follow this list.
     */
    public RegistrationRequest(String deviceId, String publicKey, String appVersion, boolean forwardMode) {
        this.deviceId = deviceId;
        this.publicKey = publicKey;
        this.forwardMode = forwardMode;
        this.appVersion = appVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RegistrationRequest that)) return false;
        // equals is called on this instance's deviceId, publicKey and appVersion, so those must be
        // non-null whenever equals runs.
        return deviceId.equals(that.deviceId) &&
                publicKey.equals(that.publicKey) &&
                forwardMode == that.forwardMode &&
                appVersion.equals(that.appVersion);
    }

    @Override
    public int hashCode() {
        int result = deviceId.hashCode();
        result = 31 * result + publicKey.hashCode();
        result = 31 * result + Boolean.hashCode(forwardMode);
        // reverseMode is always false and socksPort always 1080
        result = 31 * result + Boolean.hashCode(false);
        result = 31 * result + 1080;
        result = 31 * result + appVersion.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "RegistrationRequest(" +
                "deviceId=" + deviceId + ", " +
                "publicKey=" + publicKey + ", " +
                "forwardMode=" + forwardMode + ", " +
                "reverseMode=false, " +
                "socksPort=1080, " +
                "appVersion=" + appVersion + ")";
    }
}
