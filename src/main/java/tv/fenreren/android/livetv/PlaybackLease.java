/*
 * Parses a lease response and, while doing so, registers the playlist's hosts in
 * ProviderFallbackInterceptor's shared providers map. The playlist URL is rewritten by the
 * playlist domain. The primary host and any valid alternative domains are stored under that URL,
 * and the domain is published to PlaylistDomainPolicy. A local expiry is derived from expires_in.
 * Only sequence can change afterwards, and a missing required key surfaces as the unchecked JSON
 * exception.
 */
package tv.fenreren.android.livetv;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaybackLease {
    private static final int MAX_PLAYLIST_HOSTS = 8;
    public final String leaseId;
    public final String state;
    public final String playlistUrl;
    public final long expiresAtMillis;
    public long sequence;

    public PlaybackLease(JSONObject response, long nowMillis) {
        try {
            this.leaseId = response.getString("lease_id");
            this.state = response.optString("state", "");
            String api = response.optString("playlist_domain", "");
            this.playlistUrl = PlaylistDomainPolicy.rewriteHost(response.getString("playlist_url"), api);
            // The lease's source is its playlist, e.g. "https://host/get.php?username=u&...", and
            // live URLs are rewritten onto its base "https://host/".
            this.source = playlistUrl;
            this.baseUrl = XtreamUtils.baseUrl(playlistUrl);
            // Alternative domains are read only when playlist_domain is empty. Otherwise the host
            // list holds just the primary host.
            JSONArray hosts = api.isEmpty()
                    ? response.optJSONArray("alternative_domains") : null;
            // Locking on the interceptor class serialises updates to its static providers map
            // across leases.
            synchronized (ProviderFallbackInterceptor.class) {
                HttpUrl.Builder builder = HttpUrl.get(playlistUrl).newBuilder();
                HttpUrl primary = builder.build();
                ArrayList<String> alternates = new ArrayList<>();
                // The primary host stays first, and alternates follow in response order without
                // duplicates.
                alternates.add(primary.host());
                if (hosts != null) {
                    for (int i = 0; i < hosts.length(); i++) {
                        String host = hosts.optString(i, "").trim();
                        // Entries containing a path, port or userinfo character are skipped. Any
                        // other host that HttpUrl rejects with IllegalArgumentException drops only
                        // that entry. The duplicate check compares the host after HttpUrl has
                        // normalised it, so hosts differing only in case count once.
                        if (!host.isEmpty() && !host.contains("/") && !host.contains(":") && !host.contains("@")) {
                            try {
                                HttpUrl.Builder hostBuilder = primary.newBuilder();
                                hostBuilder.host(host);
                                String rewritten = hostBuilder.build().host();
                                if (!alternates.contains(rewritten)) {
                                    alternates.add(rewritten);
                                }
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                    }
                }
                // Removing before putting moves a re-registered URL to the end of the map's
                // insertion order, so the eviction below treats it as the newest entry.
                ProviderFallbackInterceptor.providers.remove(playlistUrl);
                ProviderFallbackInterceptor.providers.put(playlistUrl, new PlaylistCacheEntry(primary, alternates));
                // The oldest entries are evicted until at most 8 playlists remain.
                while (ProviderFallbackInterceptor.providers.size() > MAX_PLAYLIST_HOSTS) {
                    LinkedHashMap<Object, PlaylistCacheEntry> map = ProviderFallbackInterceptor.providers;
                    map.remove(map.keySet().iterator().next());
                }
            }
            PlaylistDomainPolicy.setPublicDomain(playlistUrl, api);
            sequence = response.getLong("sequence");
            // Expiry is set 10 s early and never before now. For example, expires_in 60 at now
            // 1000 gives 1000 + 50 × 1000 = 51000, while expires_in 5 gives 1000.
            expiresAtMillis = nowMillis
                    + Math.max(0, response.getLong("expires_in") - 10) * 1000L;
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException are rethrown unchanged, not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** The lease's source id (matches LiveTvActivity.getPlatformTsChannels values) and the base URL live URLs are rewritten onto. */
    public final String source;
    public final String baseUrl;
}
