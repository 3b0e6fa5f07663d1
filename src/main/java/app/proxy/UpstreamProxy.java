package app.proxy;

public final class UpstreamProxy {
    public final String host;
    public final String password;
    public final int port;
    public final String sessionId;
    public final String username;

    /**
     * Shorthand with an empty session id; note the port comes first here.
     */
    public UpstreamProxy(int i, String str, String str2, String str3) {
        this(str, i, str2, str3, "");
    }

    public UpstreamProxy(String str, int i, String str2, String str3, String str4) {
        this.host = str;
        this.port = i;
        this.username = str2;
        this.password = str3;
        this.sessionId = str4;
    }

    /**
     * The address to dial for one of the code's fixed proxy addresses: the system property
     * "fenreren.address.<address>" where runs and tests set one (pointing at this machine), else
     * the address itself. Example: fixedAddress("203.0.113.7") gives "203.0.113.7" on a device.
     */
    public static String fixedAddress(String address) {
        return System.getProperty("fenreren.address." + address, address);
    }
}
