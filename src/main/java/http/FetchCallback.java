package http;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.proxy.BodyHandler;

/**
 * Validates a response body before it is used (kind 20: sports events). The body must be a JSON
 * object with an "events" array, e.g. {"events":[],"sports":[]}; "sports", when present, must be
 * an array too.
 */
public final class FetchCallback implements BodyHandler {
    public final int kind;

    public FetchCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void handleBody(String body) throws IOException, JSONException {
        JSONObject root = new JSONObject(body);
        if (root.optJSONArray("events") == null) throw new IOException("Missing sports events");
        if (root.has("sports") && root.optJSONArray("sports") == null) throw new IOException("Invalid sports list");
    }
}
