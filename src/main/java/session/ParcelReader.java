package session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import app.proxy.HttpStatusException2;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import tv.fenreren.android.livetv.HttpClients;
import tv.fenreren.android.livetv.PlaylistLimitReader;
import tv.fenreren.android.livetv.SizeLimitedInputStream;
import tv.fenreren.android.livetv.PlaylistCancelTracker;
import tv.fenreren.android.livetv.PlaylistHandler;

/**
 * Provider fetches and input guards for the live-TV catalogue. {@code cacheDir} is set at start;
 * downloaded documents are staged in {@code tempDir} (null = the system temp directory).
 * checkLength(512, name) fails when name is longer than 512 characters; checkValue fails on a
 * value holding a NUL character.
 */
public final class ParcelReader {
    /**
     * These are static and assigned from outside; this class only declares them.
     */
    public static File cacheDir;
    public static File tempDir;

    private ParcelReader() {
    }

    /** Fetches {@code url} (same-origin redirects only when asked) and hands the body to {@code handler}. */
    public static void fetchJson(String url, PlaylistCancelTracker tracker, boolean sameOrigin, boolean json, PlaylistHandler handler) throws IOException {
        // Redirects are followed by hand, at most five, e.g. a playlist moved twice is read from
        // its third address; with sameOrigin a redirect to another scheme, host or port fails.
        HttpUrl current = HttpUrl.get(url);
        // redirects counts the hops already followed. With the check at 5, the sixth redirect
        // response fails.
        for (int redirects = 0; ; redirects++) {
            // Cancellation is checked before each request, including every redirect hop.
            tracker.checkCancelled();
            Request request = new Request.Builder().url(current).header("Accept", json ? "application/json" : "*/*").build();
            Call call = HttpClients.longPollClient.newCall(request);
            // The call is registered before execute, so a cancel can abort it while it blocks. The
            // finally block unregisters it on every path.
            tracker.onOpened(call);
            try (Response response = call.execute()) {
                if (response.isRedirect()) {
                    // A redirect without a Location header, or with one that cannot be resolved,
                    // fails at once.
                    HttpUrl target = response.header("Location") == null ? null : current.resolve(response.header("Location"));
                    if (target == null || redirects >= 5) throw new IOException("Too many provider redirects");
                    if (sameOrigin && !(target.scheme().equals(current.scheme()) && target.host().equals(current.host()) && target.port() == current.port()))
                        throw new IOException("Provider redirected to another origin");
                    current = target;
                    continue;
                }
                // Any other status carries its code, e.g. 404 or 429, for callers to inspect.
                if (!response.isSuccessful()) throw new HttpStatusException2(response.code(), "Provider HTTP " + response.code());
                // A body above 64 MiB fails while it is read (SizeLimitedInputStream).
                InputStream body = new SizeLimitedInputStream(response.body().byteStream(), tracker);
                try {
                    // The handler receives the final URL after redirects, not the one first
                    // requested.
                    handler.handle(new PlaylistLimitReader(new InputStreamReader(body, StandardCharsets.UTF_8), json, tracker), current.toString());
                } catch (InterruptedException | URISyntaxException error) {
                    // Interruption and bad URIs from the handler are wrapped, so callers handle
                    // only IOException.
                    throw new IOException(error);
                }
                // The response is closed by try-with-resources before this returns.
                return;
            } finally {
                tracker.onClosed(call);
            }
        }
    }

    public static void checkValue(String value) throws IOException {
        // Null passes; only an embedded NUL character fails.
        if (value != null && value.indexOf('\0') >= 0) throw new IOException("Invalid provider value");
    }

    public static void checkLength(int max, String value) throws IOException {
        // Null passes. Length counts UTF-16 chars, and exactly max is allowed.
        if (value != null && value.length() > max) throw new IOException("Provider value too long");
    }
}
