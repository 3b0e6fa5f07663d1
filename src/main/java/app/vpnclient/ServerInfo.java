/*
 * Immutable description of one server: identity and display fields, the host with apiPort and
 * wgPort, load, an online flag, latency and an optional API URL override. getApiBaseUrl derives
 * the API base address from these fields, preferring the override. equals, hashCode and toString
 * cover all thirteen fields.
 */
package app.vpnclient;

import java.util.Objects;
import android.text.TextUtils;

public final class ServerInfo {
    public final String id;
    public final String name;
    public final String host;
    public final int apiPort;
    public final int wgPort;
    public final String country;
    public final String city;
    public final String region;
    public final String flag;
    public final int load;
    public final boolean online;
    public final int latencyMs;
    public final String apiUrlOverride;

    public ServerInfo(
            String id,
            String name,
            String host,
            int apiPort,
            int wgPort,
            String country,
            String city,
            String region,
            String flag,
            int load,
            boolean online,
            int latencyMs,
            String apiUrlOverride
    ) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.apiPort = apiPort;
        this.wgPort = wgPort;
        this.country = country;
        this.city = city;
        this.region = region;
        this.flag = flag;
        this.load = load;
        this.online = online;
        this.latencyMs = latencyMs;
        this.apiUrlOverride = apiUrlOverride;
    }

    public String getApiBaseUrl() {
        // TextUtils.isEmpty is true for both null and "", so either value falls through to the
        // built URL.
        if (!TextUtils.isEmpty(apiUrlOverride)) {
            return apiUrlOverride;
        }
        // 443 is the HTTPS default port, so it is left out of the address; any other value,
        // including 0 or a negative one, is appended verbatim.
        String portSuffix = apiPort == 443 ? "" : ":" + apiPort;
        // host is concatenated as-is, so a null host yields the text "null" in the URL rather than
        // an exception.
        return "https://" + host + portSuffix + "/api/v1";
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerInfo that)) return false;
        // Equality includes load, online and latencyMs, so two records with the same id stop being
        // equal once any of those values differ.
        return Objects.equals(id, that.id) &&
               Objects.equals(name, that.name) &&
               Objects.equals(host, that.host) &&
               apiPort == that.apiPort &&
               wgPort == that.wgPort &&
               Objects.equals(country, that.country) &&
               Objects.equals(city, that.city) &&
               Objects.equals(region, that.region) &&
               Objects.equals(flag, that.flag) &&
               load == that.load &&
               online == that.online &&
               latencyMs == that.latencyMs &&
               Objects.equals(apiUrlOverride, that.apiUrlOverride);
    }

    @Override public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + host.hashCode();
        result = 31 * result + apiPort;
        result = 31 * result + wgPort;
        result = 31 * result + country.hashCode();
        result = 31 * result + city.hashCode();
        result = 31 * result + region.hashCode();
        result = 31 * result + flag.hashCode();
        result = 31 * result + load;
        result = 31 * result + Boolean.hashCode(online);
        result = 31 * result + latencyMs;
        // Every other String field here must be non-null for hashing; apiUrlOverride may be
        // null or "" to mean no override.
        result = 31 * result + Objects.hashCode(apiUrlOverride);
        return result;
    }

    @Override public String toString() {
        return "ServerInfo(" +
               "id=" + id + ", " +
               "name=" + name + ", " +
               "host=" + host + ", " +
               "apiPort=" + apiPort + ", " +
               "wgPort=" + wgPort + ", " +
               "country=" + country + ", " +
               "city=" + city + ", " +
               "region=" + region + ", " +
               "flag=" + flag + ", " +
               "load=" + load + ", " +
               "online=" + online + ", " +
               "latencyMs=" + latencyMs + ", " +
               "apiUrlOverride=" + apiUrlOverride + ")";
    }
}
