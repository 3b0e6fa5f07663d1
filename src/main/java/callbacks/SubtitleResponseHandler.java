package callbacks;

import java.io.IOException;

import org.json.JSONException;

import app.control.ProxyRequests;
import app.proxy.HttpStatusException2;
import app.proxy.ResponseParser;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import tasks.GenerationCheck;
import tv.fenreren.android.ui.OpenSubtitlesClient;

/**
 * One OpenSubtitles GET run by the request helper with the client it picks: the body is read
 * within OpenSubtitlesClient.readLimited's cap and handed to the parser, e.g. a search answer to
 * parseSearchResults; an HTTP error status fails with HttpStatusException2 (e.g. 503).
 */
public final class SubtitleResponseHandler implements ResponseParser {
    public final OpenSubtitlesClient owner;
    public final tv.fenreren.android.ui.ResponseParser parser;
    public final String url;
    public final GenerationCheck check;

    public SubtitleResponseHandler(OpenSubtitlesClient owner, tv.fenreren.android.ui.ResponseParser parser, String url, GenerationCheck check) {
        this.owner = owner;
        this.parser = parser;
        this.url = url;
        this.check = check;
    }

    @Override
    public Object parse(OkHttpClient client, boolean asForm) throws IOException, JSONException {
        // asForm is ignored here; the request is always a plain GET.
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = ProxyRequests.executeWithListener(client, request, check)) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body throws before the parser runs. The response is
            // still closed by the try.
            if (!response.isSuccessful() || body == null) {
                throw new HttpStatusException2(response.code(), "HTTP " + response.code());
            }
            // The body is read and parsed inside the try, before the response is closed.
            return parser.parse(OpenSubtitlesClient.readLimited(body.byteStream()));
        }
    }
}
