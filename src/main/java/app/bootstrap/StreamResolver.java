package app.bootstrap;

import java.net.Proxy;

import b1.c_2;

import resolver.DownloadTaskFactory;

/**
 * Resolves a title straight to a playable stream, without the web player: resolveDownload("movie"
 * or "tv", imdb id, season, episode) gives the stream URI and its headers. With useProxy the
 * requests go through proxy (the app's local proxy).
 */
public final class StreamResolver {
    public boolean useProxy;
    public Proxy proxy;

    public DownloadTaskFactory resolveDownload(String mediaType, String id, int season, int episode) throws Exception {
        // The content service's playback resolve in library mode; only a direct stream is a result
        // here, e.g. {"playback":{"kind":"direct","url":"https://media-one.example/…/master.m3u8",
        // "headers":{"Referer":"…"}}}.
        boolean series = "tv".equals(mediaType);
        // Season and episode are sent only for "tv", so a movie always sends 0 for both.
        // Resolution is capped at 1080.
        org.json.JSONObject body = new org.json.JSONObject().put("mode", "library").put("title_id", id)
                .put("audio_language", "").put("season", series ? season : 0).put("episode", series ? episode : 0)
                .put("maximum_resolution", 1080).put("preferred_provider", "");
        // A copy of the shared client, so the proxy chosen here leaves other callers unchanged.
        // Without a proxy, NO_PROXY goes direct rather than through the system proxy.
        okhttp3.OkHttpClient client = app.catalog.PlaybackApi.httpClient.newBuilder()
                .proxy(useProxy && proxy != null ? proxy : Proxy.NO_PROXY).build();
        // Only the first base URL is asked, with no fallback to the others.
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(app.catalog.PlaybackApi.baseUrls[0] + "playback/v1/resolve")
                .header("Accept", "application/json")
                .post(okhttp3.RequestBody.create(body.toString(), okhttp3.MediaType.get("application/json"))).build();
        try (okhttp3.Response response = client.newCall(request).execute()) {
            // Any non-2xx status fails with its code, e.g. 503 gives "HTTP 503".
            if (!response.isSuccessful()) {
                throw new app.proxy.HttpStatusException2(response.code(), "HTTP " + response.code());
            }
            org.json.JSONObject playback = new org.json.JSONObject(response.body().string()).getJSONObject("playback");
            if (!"direct".equals(playback.optString("kind"))) {
                throw new java.io.IOException("No direct stream");
            }
            // The service's header order is kept. A header value that is not a string makes
            // getString throw.
            java.util.LinkedHashMap<String, String> headers = new java.util.LinkedHashMap<>();
            org.json.JSONObject given = playback.optJSONObject("headers");
            if (given != null) {
                for (java.util.Iterator<String> keys = given.keys(); keys.hasNext();) {
                    String key = keys.next();
                    headers.put(key, given.getString(key));
                }
            }
            return new DownloadTaskFactory(android.net.Uri.parse(app.catalog.PlaybackApi.toMediaUrl(playback.getString("url"))), headers);
        }
    }

    /**
     * Resolves a download request (DispatchRunnable kind 2) to its provider, audio language,
     * sources and download session, e.g. ("vidsrc", "en", [source], "") for a plain HTTP download.
     */
    public static ResolvedDownload resolveRequest(DownloadRequest request, c_2 options, IdentityResolver identity) throws Exception {
        return DownloadResolver.resolve(request);
    }
}
