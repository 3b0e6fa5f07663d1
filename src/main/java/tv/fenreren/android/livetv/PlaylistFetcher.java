/*
 * Downloads a playlist, following redirects, and writes the body to a temporary file. It checks
 * the file's shape, then passes it to a PlaylistHandler. Each hop checks cancellation, logs the
 * URL and sends a GET with a fixed User-Agent through ProxyRequests. When sameOriginOnly is set,
 * each redirect must pass ProviderFallbackInterceptor.isAllowedRedirect. jsonFormat chooses
 * between the JSON and M3U checks, and both reads of the file go through PlaylistLimitReader. Any
 * throwable, checked or not, leaves parse unwrapped through sneakyThrow, and once the temp file is
 * created it is deleted on every outcome.
 */
package tv.fenreren.android.livetv;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import app.control.ProxyRequests;
import app.proxy.CatalogueException;
import app.proxy.ResponseParser;
import parsing.PlaylistParseException;
import session.ParcelReader;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class PlaylistFetcher implements ResponseParser {
    public final String url;
    public final PlaylistCancelTracker listener;
    public final boolean sameOriginOnly;
    public final boolean jsonFormat;
    public final PlaylistHandler parser;

    public PlaylistFetcher(String url, PlaylistCancelTracker listener, boolean sameOrigin, boolean json, PlaylistHandler parser) {
        this.url = url;
        this.listener = listener;
        this.sameOriginOnly = sameOrigin;
        this.jsonFormat = json;
        this.parser = parser;
    }

    @Override
    public final Object parse(OkHttpClient httpClient, boolean retrying) {
        try {
            String startUrl = this.url;
            PlaylistCancelTracker listener = this.listener;
            boolean sameOrigin = this.sameOriginOnly;
            boolean json = this.jsonFormat;
            PlaylistHandler parser = this.parser;
            // A malformed start URL fails here and leaves through sneakyThrow like any other
            // failure.
            URL current = new URL(startUrl);

            int redirects = 0;
            // At most five requests are sent. If all five answer 3xx, redirects reaches 5 and the
            // loop ends with "Too many playlist redirects".
            while (redirects < 5) {
                listener.checkCancelled();
                PlaylistLogger.log(current.toString());
                Request.Builder requestBuilder = new Request.Builder();
                String address = current.toString();
                HttpUrl.Builder urlBuilder = HttpUrl.get(address).newBuilder();
                requestBuilder.url(urlBuilder.build());
                requestBuilder.header("User-Agent", "FenreRen-LiveTV/1.0");
                Response response = ProxyRequests.execute(httpClient, requestBuilder.build(), listener);

                URL next;
                redirect:
                {
                    try {
                        int responseCode = response.code();
                        if (responseCode >= 300 && responseCode < 400) {
                            String location = response.header("Location", null);
                            // A 3xx without a Location header is an error; it is never treated as
                            // the final response.
                            if (location == null) {
                                throw new IOException("Invalid playlist redirect");
                            }

                            HttpUrl requestUrl = response.request().url();
                            URL base;
                            try {
                                base = new URL(requestUrl.toString());
                            } catch (MalformedURLException e) {
                                throw new RuntimeException(e);
                            }

                            // Location is resolved against the URL of the request that was
                            // actually sent, so a relative redirect works.
                            next = new URL(base, location);
                            if (sameOrigin && !ProviderFallbackInterceptor.isAllowedRedirect(current, next)) {
                                throw new IOException("Provider changed origin");
                            }

                            // Breaking out of redirect skips body handling; the response is closed
                            // below and the loop continues with next.
                            break redirect;
                        }

                        // Only exactly 200 is accepted, so other 2xx codes such as 204 also fail.
                        if (responseCode != 200) {
                            throw new PlaylistHttpException(responseCode);
                        }

                        ResponseBody body = response.body();
                        if (body == null) {
                            throw new IOException("Empty response");
                        }

                        // A declared length above 67108864 bytes (64 MiB) is refused before any
                        // download. An unknown length reads as -1 in OkHttp and passes this check,
                        // which leaves the stream to SizeLimitedInputStream.
                        if (body.contentLength() > 67108864L) {
                            throw new CatalogueException("Playlist too large");
                        }

                        // The temp file goes in ParcelReader.tempDir; the finally below deletes it
                        // whether checking or parsing succeeds.
                        File file = File.createTempFile("live-guide-", ".part", ParcelReader.tempDir);
                        try {
                            try (InputStream input = new SizeLimitedInputStream(body.byteStream(), listener)) {
                                try (OutputStream outputStream = new FileOutputStream(file)) {
                                    int read;
                                    byte[] buffer = new byte[16384];

                                    // Copies in 16 KiB chunks until end of stream.
                                    while ((read = input.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, read);
                                    }
                                }
                            }

                            // Checks the downloaded document's shape before it is handed to the parser.
                            Charset charset;
                            try {
                                FileInputStream checkStream = new FileInputStream(file);
                                charset = StandardCharsets.UTF_8;
                                InputStreamReader checkReader = new InputStreamReader(checkStream, charset);
                                // The shape check and the parse each open their own stream on the
                                // file, so the check consumes nothing the parser needs.
                                try (Reader reader = new PlaylistLimitReader(checkReader, json, listener)) {
                                    if (json) {
                                        JsonReader jsonReader = new JsonReader(reader);
                                        JsonToken token = jsonReader.peek();
                                        // A query containing action=get_live_ requires a top-level
                                        // array; other JSON URLs accept an array or an object. For
                                        // example, a get_live_ response that starts with { is
                                        // rejected.
                                        if (current.getQuery() != null && current.getQuery().contains("action=get_live_")
                                                ? token != JsonToken.BEGIN_ARRAY
                                                : token != JsonToken.BEGIN_ARRAY && token != JsonToken.BEGIN_OBJECT) {
                                            throw new IOException("Invalid provider document shape");
                                        }

                                        // skipValue consumes the whole top-level value, so any
                                        // data after it shows up as a token other than
                                        // END_DOCUMENT.
                                        jsonReader.skipValue();
                                        if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                                            throw new IOException("Trailing provider data");
                                        }
                                    } else {
                                        String firstLine = new BufferedReader(reader).readLine();
                                        // Byte order marks and surrounding whitespace are removed
                                        // before the first line is required to start with #EXTM3U.
                                        if (firstLine == null || !firstLine.replace("\ufeff", "").trim().startsWith("#EXTM3U")) {
                                            throw new IOException("Not an M3U playlist");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Cancellation is checked before a check-pass failure is wrapped
                                // as a CatalogueException.
                                listener.checkCancelled();
                                throw new CatalogueException(e);
                            }

                            // The parse pass reuses the charset set above, which is always UTF-8.
                            FileInputStream playlistStream = new FileInputStream(file);
                            InputStreamReader playlistInput = new InputStreamReader(playlistStream, charset);
                            try (PlaylistLimitReader playlistReader = new PlaylistLimitReader(playlistInput, json, listener)) {
                                try {
                                    parser.handle(playlistReader, current.toString());
                                    listener.checkCancelled();
                                } catch (CatalogueException e) {
                                    throw e;
                                } catch (Exception e) {
                                    String message = e.getMessage();
                                    throw new PlaylistParseException(message, e);
                                }
                            }
                        } finally {
                            file.delete();
                        }
                    } catch (Throwable failure) {
                        try {
                            response.close();
                        } catch (Throwable closeFailure) {
                            failure.addSuppressed(closeFailure);
                        }

                        throw failure;
                    }

                    response.close();
                    // A handled 200 returns null; the playlist reaches the caller only through the
                    // handler.
                    return null;
                }

                // The redirect response is closed before the next hop opens a new one.
                response.close();
                redirects++;
                current = next;
            }

            throw new IOException("Too many playlist redirects");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is rethrown as it is; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
