package app.request;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import app.bootstrap.RateLimitException;
import app.catalog.AdvertiserIdentity;
import app.proxy.ByteConsumer;
import app.proxy.HttpStatusException2;
import app.proxy.ResponseParser;
import app.util.TvUtils;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The request callbacks of the catalogue client, one per kind: kind 1 runs the given
 * {@link Request} and returns its JSON object (an HTTP 404 throws HttpStatusException2 with
 * statusCode 404, a 429 one whose cause is a RateLimitException of its Retry-After); kind 14 hands a downloaded body to {@link AdvertiserIdentity#handleBody}, which
 * validates it as UTF-8 text.
 */
public final class ServiceSupplier implements ByteConsumer, ResponseParser {
    public final int kind;
    public final Object target;

    public ServiceSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept2(byte[] data) throws IOException, JSONException {
        if (kind != 14) throw new IllegalStateException("Not a body consumer: kind " + kind);
        ((AdvertiserIdentity) target).handleBody(new String(data, StandardCharsets.UTF_8));
    }

    @Override
    public Object parse(OkHttpClient client, boolean asForm) throws IOException, JSONException {
        if (kind != 1) throw new IllegalStateException("Not a request parser: kind " + kind);
        try (Response response = client.newCall((Request) target).execute()) {
            // A 429 carries the wait it names as its cause, e.g. "Retry-After: 5" a RateLimitException of 5000 ms.
            if (response.code() == 429) throw (HttpStatusException2) new HttpStatusException2(429, "HTTP 429").initCause(new RateLimitException(TvUtils.parseRetryAfter(response.header("Retry-After"))));
            if (!response.isSuccessful()) throw new HttpStatusException2(response.code(), "HTTP " + response.code());
            ResponseBody body = response.body();
            return new JSONObject(body == null ? "" : body.string());
        }
    }
}
