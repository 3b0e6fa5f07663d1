/*
 * Talks to a content service to load provider configuration and resolve playback streams.
 * refreshConfig replaces the shared config, which isProviderEnabled, providerName and
 * availableProviders read; buildEntryUrl encodes a title and episode into an entry URL that
 * resolvePlayback later validates, decodes and sends to the resolve or renew endpoint. Every
 * service call goes through requestControl, which tries the base URLs in order.
 */
package app.catalog;

import android.os.SystemClock;

import app.control.ProxyRequests;
import media.MediaItem;
import app.proxy.HttpStatusException2;
import app.proxy.VodRelay;
import app.request.ServiceSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlaybackApi {
    /**
     * Tried in this order by requestControl; the second is used only when the first fails with
     * something other than a client error.
     */
    public static final String[] baseUrls = {"https://content-service.example/", "https://content-mirror.example/"};
    public static final OkHttpClient httpClient;
    /**
     * Starts empty so lookups fall back to defaults before the first refresh; it is only ever
     * replaced as a whole.
     */
    public static volatile JSONObject config;
    /**
     * SystemClock.elapsedRealtime milliseconds of the last accepted refresh; 0 means the config
     * was never loaded.
     */
    public static volatile long configFetchedAt;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.proxy(Proxy.NO_PROXY);
        TimeUnit timeUnit = TimeUnit.SECONDS;
        builder.connectTimeout(3L, timeUnit);
        builder.readTimeout(15L, timeUnit);
        httpClient = builder.build();
        config = new JSONObject();
    }

    public static boolean isProviderEnabled(String provider) {
        JSONArray providers = config.optJSONArray("providers");
        if (providers != null) {
            for (int i = 0; i < providers.length(); i++) {
                JSONObject item = providers.optJSONObject(i);
                if (item != null && provider.equals(item.optString("id"))) {
                    // A listed default provider needs only its enabled flag, while any other
                    // provider also needs a config fetched within the last 30 seconds; only the
                    // first entry with a matching id is consulted.
                    return item.optBoolean("enabled", false) && (provider.equals("vidsrc") || isConfigFresh());
                }
            }
        }
        // With no matching entry, or no providers array at all, only the default provider counts
        // as enabled.
        return provider.equals("vidsrc");
    }

    public static String urlEncode(String input) throws UnsupportedEncodingException {
        // URLEncoder writes spaces as "+", so "a b" becomes "a%20b"; a literal plus is already
        // "%2B" and is unaffected.
        return URLEncoder.encode(input, "UTF-8").replace("+", "%20");
    }

    public static String buildEntryUrl(MediaItem item, int season, int episode) {
        HttpUrl.Builder query = HttpUrl.get("https://content-service.example/playback/v1/entry").newBuilder();
        query.addQueryParameter("mode", item.mode);
        query.addQueryParameter("title_id", item.titleId);
        query.addQueryParameter("audio_language", item.audioLanguage);
        ArrayList providers = availableProviders(item);
        String preferred = item.preferredProvider;
        // A preferred provider that is not currently available for the item is sent as an empty
        // value.
        query.addQueryParameter("preferred_provider", providers.contains(preferred) ? preferred : "");
        query.addQueryParameter("season", Integer.toString(season));
        query.addQueryParameter("episode", Integer.toString(episode));
        HttpUrl entryUrl = query.build();
        return entryUrl.toString();
    }

    public static boolean isPlaybackEntryUrl(String url) {
        try {
            HttpUrl parsed = HttpUrl.get(url);
            String host = parsed.host();
            if (parsed.isHttps() && parsed.port() == 443 && (host.equals("content-service.example") || host.equals("content-mirror.example"))) {
                String fullPath = parsed.encodedPath();
                // The path must match exactly, so a trailing slash fails; query parameters are not
                // checked here.
                if (fullPath.equals("/playback/v1/entry")) {
                    return true;
                }
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    public static String toMediaUrl(String url) throws IOException {
        try {
            HttpUrl parsed = HttpUrl.get(url);
            // Only plain HTTPS URLs without credentials or fragment are accepted
            if (!parsed.isHttps() || parsed.port() != 443 || !parsed.username().isEmpty() || !parsed.password().isEmpty() || parsed.fragment() != null) {
                throw new IOException("Unsupported media URL");
            }
            // Its return value is unused; the URL returned is OkHttp's re-serialised form of the
            // input.
            VodRelay.parseMediaUrl(url);
            return parsed.toString();
        } catch (IllegalArgumentException unused) {
            throw new IOException("Invalid media URL");
        }
    }

    public static boolean isConfigFresh() {
        // elapsedRealtime is unaffected by wall-clock changes; with a fetch at 100000 ms the
        // config is fresh up to 129999 ms and stale from 130000 ms.
        if (configFetchedAt <= 0 || SystemClock.elapsedRealtime() - configFetchedAt >= 30000) {
            return false;
        }
        return true;
    }

    public static String providerName(String provider) {
        JSONArray providers = config.optJSONArray("providers");
        if (providers != null) {
            for (int i = 0; i < providers.length(); i++) {
                JSONObject item = providers.optJSONObject(i);
                if (item != null && provider.equals(item.optString("id"))) {
                    return item.optString("name", provider);
                }
            }
        }
        return provider;
    }

    public static ArrayList availableProviders(MediaItem item) {
        boolean listedLanguage;
        ArrayList arrayList = new ArrayList();
        JSONArray sources = item.sources;
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            if (source != null) {
                String provider = source.optString("provider");
                String audioLanguage = source.optString("audio_language");
                JSONArray listingLanguages = source.optJSONArray("listing_languages");
                // Listing languages are consulted only in library mode for a source without its
                // own audio language.
                boolean checkListing = item.mode.equals("library") && audioLanguage.isEmpty() && listingLanguages != null;
                boolean matches = false;
                if (checkListing) {
                    listedLanguage = false;
                    for (int j = 0; j < listingLanguages.length(); j++) {
                        if (item.audioLanguage.equals(listingLanguages.optString(j))) {
                            listedLanguage = true;
                        }
                    }
                } else {
                    listedLanguage = false;
                }
                // An item without an audio language accepts every enabled source; otherwise the
                // source's audio language must match or its listing must contain the item's
                // language.
                if (isProviderEnabled(provider) && (item.audioLanguage.isEmpty() || item.audioLanguage.equals(audioLanguage) || listedLanguage)) {
                    matches = true;
                }
                // Duplicates are dropped, so the list keeps each provider once in order of first
                // appearance.
                if (matches && !arrayList.contains(provider)) {
                    arrayList.add(provider);
                }
            }
        }
        // With no sources at all, an id starting with "tt" and no audio language fall back to the
        // default provider if it is enabled.
        if (sources.length() == 0 && item.titleId.startsWith("tt") && item.audioLanguage.isEmpty() && isProviderEnabled("vidsrc")) {
            arrayList.add("vidsrc");
        }
        return arrayList;
    }

    public static void refreshConfig() throws IOException, JSONException {
        JSONObject response = requestControl("content-platform/v1/config", null, 12000L);
        boolean supported = true;
        // getInt and getJSONArray throw JSONException when the field is missing; the revision must
        // be 1 to 20 digits and at most 32 providers are allowed.
        if (response.getInt("schema_version") != 1 || !response.optString("revision").matches("[0-9]{1,20}") || response.getJSONArray("providers").length() > 32) {
            supported = false;
        }
        if (!supported) {
            throw new IOException("Unsupported source configuration");
        }
        synchronized (PlaybackApi.class) {
            // BigInteger is needed because a 20-digit revision can exceed the range of long.
            BigInteger revision = new BigInteger(response.getString("revision"));
            String currentRevision = configRevision();
            // Never replace the configuration with an older revision
            if (!currentRevision.isEmpty() && revision.compareTo(new BigInteger(currentRevision)) < 0) {
                return;
            }
            response.getString("revision").equals(currentRevision);
            // An equal revision is still accepted, which renews configFetchedAt and so extends
            // freshness.
            config = response;
            configFetchedAt = SystemClock.elapsedRealtime();
        }
    }

    public static JSONObject requestControl(String path, JSONObject body, long timeoutMs) {
        try {
            // Rejecting a leading slash, a scheme or ".." keeps every request under one of the
            // base URLs.
            if (path.startsWith("/") || path.contains("://") || path.contains("..")) {
                throw new IllegalArgumentException("Invalid control path");
            }
            Exception lastError = null;
            for (int i = 0; i < 2; i++) {
                String baseUrl = baseUrls[i];
                // Checked before each attempt so a cancelled thread stops without trying the next
                // base URL.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Cancelled");
                }
                try {
                    String url = baseUrl + path;
                    HttpUrl parsed = HttpUrl.get(url);
                    Request.Builder request = new Request.Builder();
                    request.url(parsed);
                    request.header("Accept", "application/json");
                    if (body != null) {
                        String json = body.toString();
                        MediaType mediaType = MediaType.get("application/json");
                        request.method("POST", RequestBody.create(json, mediaType));
                    }
                    Request builtRequest = request.build();
                    // A result that is not a JSONObject fails the cast with ClassCastException,
                    // which is not a status error and so moves on to the next base URL.
                    return (JSONObject) ProxyRequests.fetchWithRetry(httpClient, parsed.host(), "vod-movie", null, timeoutMs, false, false, new ServiceSupplier(1, builtRequest));
                } catch (Exception e) {
                    lastError = e;
                    // Client errors are final; only server errors fall through to the next base URL
                    if (e instanceof HttpStatusException2 && ((HttpStatusException2) e).statusCode < 500) {
                        throw e;
                    }
                }
            }
            // After both base URLs fail, the error from the last attempt is thrown.
            throw lastError == null ? new IOException("Content service unavailable") : lastError;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static PlaybackSource resolvePlayback(int maximumResolution, String entryUrl, String session) throws IOException, JSONException {
        if (isPlaybackEntryUrl(entryUrl)) {
            HttpUrl parsed = HttpUrl.get(entryUrl);
            String titleId = parsed.queryParameter("title_id");
            String audioParam = parsed.queryParameter("audio_language");
            if (audioParam == null) {
                audioParam = "";
            }
            String audioLanguage = audioParam;
            // Integer.parseInt throws NumberFormatException when season or episode is missing or
            // not numeric.
            int season = Integer.parseInt(parsed.queryParameter("season"));
            int episode = Integer.parseInt(parsed.queryParameter("episode"));
            // A missing mode defaults to audio; a missing preferred_provider is null, which
            // org.json's put treats as removing the key.
            JSONObject request = new JSONObject().put("mode", parsed.queryParameter("mode") == null ? "audio" : parsed.queryParameter("mode")).put("title_id", titleId).put("audio_language", audioLanguage).put("season", season).put("episode", episode).put("maximum_resolution", maximumResolution).put("preferred_provider", parsed.queryParameter("preferred_provider"));
            boolean newSession = true;
            if (session != null && !session.isEmpty()) {
                newSession = false;
            }
            // With a non-empty session only the session and resolution are sent, to the renew
            // endpoint instead of resolve.
            if (!newSession) {
                request = new JSONObject().put("session", session).put("maximum_resolution", maximumResolution);
            }
            // The library flag is true only when the mode parameter is literally library, so a
            // defaulted mode counts as not library.
            return new PlaybackSource(requestControl(newSession ? "playback/v1/resolve" : "playback/v1/renew", request, 20000L), audioLanguage, titleId, season, episode, "library".equals(parsed.queryParameter("mode")));
        }
        throw new IOException("Invalid playback entry");
    }

    public static String configRevision() {
        return config.optString("revision", "");
    }

    public static boolean isValidContentId(String id) {
        // "tt1234567" and "local:abc_1" pass; "tt123" fails, as does a prefix longer than 32
        // characters or starting with a digit.
        return id != null && (id.matches("tt[0-9]{7,10}") || id.matches("[a-z][a-z0-9_-]{0,31}:[A-Za-z0-9_-]{1,128}"));
    }

    public static boolean hasProviders(MediaItem item) {
        return !availableProviders(item).isEmpty();
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked after erasure, so the original exception is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
