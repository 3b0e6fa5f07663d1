package app.request;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.proxy.BodyHandler;

/**
 * Validates a settings response before it is used (kind 5: provider settings). The body must be a
 * JSON object with a non-empty "embed_domain", e.g. {"embed_domain":"vidsrc.example"}; anything
 * else throws, so the caller keeps its stored host.
 */
public final class RequestSupplier implements BodyHandler {
    public final int kind;

    public RequestSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public void handleBody(String body) throws IOException, JSONException {
        JSONObject root = new JSONObject(body);
        if (root.optString("embed_domain", "").trim().isEmpty()) throw new IOException("Missing embed domain");
    }
}
