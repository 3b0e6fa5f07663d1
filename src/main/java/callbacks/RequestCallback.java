package callbacks;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.proxy.ResponseParser;
import tv.fenreren.android.livetv.LiveTvActivity;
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
    public Object parse(OkHttpClient httpClient, boolean asForm) {
        throw new UnsupportedOperationException(LiveTvActivity.NOT_YET);
    }
}
