package app.catalog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Checks a downloaded JSON body before it is kept: an empty body throws IOException, and a body
 * that does not parse throws JSONException. With {@code objectRequired} the body must be an
 * object, e.g. "{}" passes and "[]" fails.
 */
public final class BodyProcessor {
    private BodyProcessor() {}

    public static void process(String body, boolean objectRequired) throws IOException, JSONException {
        // Whitespace only counts as empty, e.g. " \n".
        if (body == null || body.trim().isEmpty()) throw new IOException("Empty response");
        if (objectRequired) {
            new JSONObject(body);
        } else {
            // Any JSON value passes in this branch, e.g. "[]" or "42".
            new JSONTokener(body).nextValue();
        }
    }
}
