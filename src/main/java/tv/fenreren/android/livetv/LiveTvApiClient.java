/*
 * Client for the live TV service. It loads the channel-visibility catalog and posts JSON lease
 * requests (failover, release and named actions) that carry the installation identity in headers.
 * Every call goes through ProxyRequests.fetchWithRetry with the "live-tv" tag, a timeout and a
 * request object that performs the actual exchange. parseResponse turns a reply into JSON and
 * raises LiveTvException2 for non-2xx codes. Each lease call increments the lease's sequence
 * before posting.
 */
package tv.fenreren.android.livetv;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import callbacks.RequestCallback;
import app.control.ProxyRequests;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import session.ParcelReader;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class LiveTvApiClient {
    public q0.t_2 identity;
    public final String baseUrl = "https://livetv-api.example/live-tv/api/v1";
    public final OkHttpClient httpClient;
    public final Context appContext;
    public final SharedPreferences prefs;

    /**
     * Uses the shared HttpClients.shortClient and, as a side effect, points ParcelReader.cacheDir
     * at the app cache directory.
     */
    public LiveTvApiClient(ContextWrapper wrapper) {
        httpClient = HttpClients.shortClient;
        appContext = wrapper.getApplicationContext();
        ParcelReader.cacheDir = appContext.getCacheDir();
        prefs = appContext.getSharedPreferences("live_tv_identity", Context.MODE_PRIVATE);
    }

    public final CatalogResult fetchChannelVisibility(PlaylistCancelTracker cancel) {
        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl + "/channel-visibility");
        builder.method("GET", null);
        // A stored ETag is sent as If-None-Match, so the server can answer that the catalog is
        // unchanged.
        String etag = prefs.getString("channel_visibility_etag", null);
        if (etag != null)
            builder.header("If-None-Match", etag);
        // The request is built here only to get its host for fetchWithRetry; RequestCallback
        // receives the builder itself along with the cancel tracker.
        HttpUrl url = builder.build().url();
        if (url == null)
            throw new IllegalStateException("url == null");
        String host = url.host();
        RequestCallback callback = new RequestCallback(this, builder, cancel, 8);
        return (CatalogResult) ProxyRequests.fetchWithRetry(httpClient, host, "live-tv", cancel, 30000L, false, false,
                callback);
    }

    /** The installation's identity every request carries, made and stored on first use. */
    public final synchronized q0.t_2 currentIdentity() {
        // The method is synchronized on the client, so concurrent first calls create a single
        // identity and later calls return the cached one.
        if (identity == null)
            identity = IdentityStore.loadOrCreate(new RecordingStore(this), new MultiListener(2, this));
        return identity;
    }

    public final JSONObject postLeaseRequest(String path, JSONObject body, PlaylistCancelTracker cancel)
            throws LiveTvException2 {
        // beginAttempt runs before each post; reportFailover calls it again before its retry.
        if (cancel != null)
            cancel.beginAttempt();
        q0.t_2 current = currentIdentity();
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl + path);
        builder.header("X-Installation-Token", current.b);
        builder.header("X-Device-Id", current.c);
        MediaType mediaType = MediaType.get("application/json");
        int length = payload.length;
        // With offset 0 and the full payload length, this bounds check always passes.
        okhttp3.internal.Util.checkOffsetAndCount(payload.length, 0, length);
        builder.method("POST", RequestBody.create(payload, mediaType));
        Request request = builder.build();
        SystemClock.elapsedRealtime();
        // Uses a 45000 ms timeout and a true flag, unlike the 30000 ms catalog call.
        // LeaseStatusRequest receives the built request, the path and the body.
        return (JSONObject) ProxyRequests.fetchWithRetry(httpClient, request.url().host(), "live-tv", cancel,
                45_000L, true, false, new LeaseStatusRequest(this, request, path, cancel, body));
    }

    public final IncidentRecord reportFailover(PlaybackLease lease, String incidentId, String chainId, boolean replace,
                                  String channelName, String channelGroup, PlaylistCancelTracker cancel,
                                  int httpStatus, String reason, JSONArray attempts)
            throws IOException, JSONException {
        // The sequence is incremented on the lease itself before anything is sent, so it advances
        // even if the post fails. For example, 7 becomes 8, and a retry resends the same payload
        // with 8.
        JSONObject payload = new JSONObject().put("sequence", lease.sequence += 1L)
                .put("incident_id", incidentId)
                .put("domain_attempts", attempts)
                .put("chain_id", chainId).put("http_status", httpStatus).put("reason", reason)
                .put("replace", replace).put("app_id", "tv.example.android".replace(".debug", ""))
                .put("app_version", "1.2.125".replace("-debug", ""))
                .put("channel", new JSONObject().put("name", truncateForLog(channelName))
                        .put("group", truncateForLog(channelGroup)));
        int attempt = 0;
        while (true) {
            // started is taken per attempt, so the IncidentRecord carries the start time of the
            // post that succeeded.
            long started = SystemClock.elapsedRealtime();
            try {
                return new IncidentRecord(postLeaseRequest("/leases/" + lease.leaseId + "/failover", payload, cancel),
                        started);
            } catch (IOException error) {
                // A LiveTvException (non-2xx response) is not retried; other failures are retried once.
                if (error instanceof LiveTvException2 || attempt >= 1)
                    throw error;
                if (cancel != null)
                    cancel.beginAttempt();
                attempt++;
            }
        }
    }

    public final void releaseLease(PlaybackLease lease) throws JSONException, LiveTvException2 {
        try {
            postLeaseRequest("/leases/" + lease.leaseId + "/release",
                    new JSONObject().put("sequence", lease.sequence += 1L), null);
        } catch (LiveTvException2 error) {
            // 409 and 410 are swallowed, so releasing in those states ends quietly; any other
            // status code is rethrown.
            if (error.code != 410 && error.code != 409)
                throw error;
        }
    }

    public final PlaybackLease sendHeartbeat(PlaybackLease lease, String action, String channelName,
                                String channelGroup, String providerSessionId,
                                PlaylistCancelTracker cancel) throws JSONException, LiveTvException2 {
        long started = SystemClock.elapsedRealtime();
        // Channel details go in only for playing and heartbeat with a non-null name, and a null
        // group is sent as an empty string. provider_session_id is sent only with playing.
        JSONObject payload = new JSONObject().put("sequence", lease.sequence += 1L);
        if ((action.equals("playing") || action.equals("heartbeat"))
                && channelName != null)
            payload.put("channel", new JSONObject().put("name", truncateForLog(channelName))
                    .put("group", truncateForLog(channelGroup)));
        if (action.equals("playing") && providerSessionId != null)
            payload.put("provider_session_id", providerSessionId);
        // The action becomes the last path segment, for example /leases/<id>/heartbeat.
        return new PlaybackLease(postLeaseRequest("/leases/" + lease.leaseId + "/" + action, payload, cancel),
                started);
    }

    public static String truncateForLog(String value) {
        // null becomes an empty string, and longer values keep their first 240 characters; a
        // 300-character name is sent as 240.
        if (value == null) return "";
        return value.length() > 240 ? value.substring(0, 240) : value;
    }

    public static String readBody(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // The size is checked before each append. A body of exactly maximum bytes is accepted,
            // and one byte more throws.
            if (bytes.size() + count > maximum)
                throw new IOException("Response too large");
            bytes.write(buffer, 0, count);
        }
        // Decoding happens once on the whole buffer, so multi-byte UTF-8 characters split across
        // reads stay intact.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public static JSONObject parseResponse(Response response, String path) throws IOException, JSONException {
        int code = response.code();
        // Any status outside 200–299 becomes LiveTvException2 carrying the code; only a 409 on
        // /acquire gets the distinct message.
        if (code < 200 || code >= 300)
            throw new LiveTvException2(code,
                    code == 409 && path.equals("/acquire") ? "no data available" : "Live TV request failed");
        ResponseBody body = response.body();
        if (body == null)
            throw new IOException("Empty API response");
        JSONObject object;
        try (InputStream input = body.byteStream()) {
            // At most 262144 bytes (256 KiB) of the body are read before it fails.
            object = new JSONObject(readBody(input, 262144));
        }
        // Replies to /acquire and to /leases/ paths other than failover and release must contain
        // lease_id, playlist_url, sequence and expires_in. Each get call throws JSONException if a
        // field is missing or mistyped. Because && binds tighter than ||, the endsWith checks
        // apply only to /leases/ paths.
        if (path.equals("/acquire") || path.startsWith("/leases/") && !path.endsWith("/failover") && !path.endsWith("/release")) {
            object.getString("lease_id"); object.getString("playlist_url"); object.getLong("sequence"); object.getLong("expires_in");
        }
        return object;
    }
}
