/*
 * Holds process-wide state that decides whether IPTV hosts given as numeric addresses may be
 * contacted. When a playlist host has been tied to a public domain name, it swaps numeric stream
 * hosts for that name. setPublicDomain records the domain for a playlist's host and switches the
 * policy on; checkOriginAllowed checks each request against that state; resolveStreamUrl looks up
 * the mapping and calls rewriteHost. The host map is touched only inside synchronized methods,
 * while the two volatile fields are read without locking.
 */
package tv.fenreren.android.livetv;

import java.io.IOException;
import java.util.LinkedHashMap;

import okhttp3.HttpUrl;

public abstract class PlaylistDomainPolicy {
    /**
     * The start state is an empty domain with policyActive false, so numeric hosts are refused
     * until setPublicDomain runs.
     */
    public static volatile String policyDomain = "";
    public static volatile boolean policyActive;
    public static final LinkedHashMap<String, String> resolvedHosts = new LinkedHashMap<>();

    public static String rewriteHost(String str, String str2) {
        try {
            // An empty domain means no rewrite, and the URL is returned without being checked.
            if (str2.isEmpty()) {
                return str;
            }
            // The domain must be a dotted hostname of at most 253 characters, with labels of 1 to
            // 63 letters, digits or hyphens that start and end with a letter or digit. The last
            // label must start with a letter, so a bare IPv4 address is refused.
            if (str2.length() > 253 || !str2.matches("(?i)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z](?:[a-z0-9-]{0,61}[a-z0-9])?")) {
                throw new IOException("Invalid public playlist domain");
            }
            try {
                HttpUrl.Builder parser = HttpUrl.get(str).newBuilder();
                HttpUrl.Builder builder = parser.build().newBuilder();
                builder.host(str2);
                return builder.build().toString();
            } catch (IllegalArgumentException e) {
                throw new IOException("Invalid playlist URL", e);
            }
        } catch (Throwable thrown) {
            // Checked IOExceptions leave here without being declared, so callers such as
            // resolveStreamUrl still receive an IOException.
            throw sneakyThrow(thrown);
        }
    }

    public static synchronized void setPublicDomain(String str, String str2) {
        // HttpUrl.get throws IllegalArgumentException on a malformed URL, and it propagates before
        // any state has changed.
        HttpUrl.Builder parser = HttpUrl.get(str).newBuilder();
        String host = parser.build().host();
        policyDomain = str2;
        policyActive = true;
        // Removing before putting moves an existing host to the newest end of the
        // insertion-ordered map. An empty domain only drops the host's mapping.
        resolvedHosts.remove(host);
        if (!str2.isEmpty()) {
            resolvedHosts.put(host, str2);
        }
        // Evicts from the oldest end so that at most eight hosts keep a mapping; a ninth host
        // pushes out the one set longest ago.
        while (resolvedHosts.size() > 8) {
            LinkedHashMap<String, String> linkedHashMap = resolvedHosts;
            linkedHashMap.remove(linkedHashMap.keySet().iterator().next());
        }
    }

    public static void checkOriginAllowed(HttpUrl httpUrl) throws IOException {
        try {
            // Only an active policy with an empty domain lets every host through. Otherwise a host
            // containing a colon (an IPv6 literal) or made only of digits and dots is refused.
            if (policyActive && policyDomain.isEmpty()) {
                return;
            }
            if (httpUrl.host().indexOf(58) >= 0 || httpUrl.host().matches("[0-9.]+")) {
                throw new IOException("Numeric IPTV origin blocked by public domain policy");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static synchronized String resolveStreamUrl(String str, String str2) throws IOException {
        try {
            LinkedHashMap<String, String> linkedHashMap = resolvedHosts;
            HttpUrl.Builder parser = HttpUrl.get(str).newBuilder();
            String str4 = linkedHashMap.get(parser.build().host());
            HttpUrl.Builder streamParser = HttpUrl.get(str2).newBuilder();
            HttpUrl build = streamParser.build();
            // A rewrite happens only when the playlist's host has a stored domain and the stream
            // host is numeric. The result keeps the stream's scheme, path and query with the
            // stored domain as its host.
            if (str4 != null && (build.host().indexOf(58) >= 0 || build.host().matches("[0-9.]+"))) {
                return rewriteHost(str2, str4);
            }
            return str2;
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid stream URL", e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
