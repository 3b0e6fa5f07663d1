package callbacks;

import java.io.IOException;
import java.util.HashSet;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.control.ProxyRequests;
import app.proxy.ResponseParser;
import tv.fenreren.android.livetv.CatalogResult;
import tv.fenreren.android.livetv.LiveTvApiClient;
import tv.fenreren.android.livetv.PlaylistCancelTracker;

/**
 * Kind 8: the ETag-aware channel-visibility request of LiveTvApiClient. It sends the built request
 * with the given client and returns a CatalogResult (304 keeps the stored list).
 */
public final class RequestCallback implements ResponseParser {
    public final LiveTvApiClient client;
    public final Request.Builder request;
    public final PlaylistCancelTracker cancel;
    public final int kind;

    public RequestCallback(LiveTvApiClient client, Request.Builder request, PlaylistCancelTracker cancel, int kind) {
        this.client = client;
        this.request = request;
        this.cancel = cancel;
        this.kind = kind;
    }

    @Override
    public Object parse(OkHttpClient httpClient, boolean asForm) throws IOException, JSONException {
        // Sent with the installation's identity, as every Live TV API request. 304: the lists
        // saved under the stored ETag still hold. 200: the hidden channel keys and category names,
        // and the ETag to send next time. Other codes throw (LiveTvException).
        q0.t_2 identity = client.currentIdentity();
        // header() replaces any earlier value, so reusing this builder does not stack duplicate
        // headers.
        request.header("X-Installation-Token", identity.b).header("X-Device-Id", identity.c);
        // try-with-resources closes the response on every path, including 304 and thrown errors.
        try (Response response = ProxyRequests.execute(httpClient, request.build(), cancel)) {
            // On 304 nothing is written, so the stored ETag and lists stay as they are.
            if (response.code() == 304) return new CatalogResult(false, null, null);
            JSONObject body = LiveTvApiClient.parseResponse(response, "/channel-visibility");
            // A missing array gives an empty set, not null.
            CatalogResult result = new CatalogResult(true, names(body.optJSONArray("hidden_channels")), names(body.optJSONArray("hidden_categories")));
            String etag = response.header("ETag");
            // Saved only after the body parsed. A 200 without an ETag stores null, which removes
            // the key from the preferences.
            client.prefs.edit().putString("channel_visibility_etag", etag).apply();
            return result;
        }
    }

    /**
     * Duplicates collapse; a null list gives an empty set.
     */
    static HashSet<String> names(JSONArray list) throws JSONException {
        HashSet<String> names = new HashSet<>();
        for (int i = 0; list != null && i < list.length(); i++) names.add(list.getString(i));
        return names;
    }
}
