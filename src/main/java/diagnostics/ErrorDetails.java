package diagnostics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type and context of an update-policy failure: the type is the exception's simple name
 * (e.g. "UnknownHostException"); the context holds the message, the optional extra value and the
 * free space.
 */
public final class ErrorDetails {
    private ErrorDetails() {}

    public static String errorType(Exception error) {
        return error == null ? "unknown" : error.getClass().getSimpleName();
    }

    public static JSONObject errorContext(Context context, Object extra, Exception error) throws JSONException {
        JSONObject data = new JSONObject().put("error", errorType(error));
        if (error != null && error.getMessage() != null) {
            String message = error.getMessage();
            data.put("message", message.length() <= 200 ? message : message.substring(0, 200));
        }
        if (extra != null) data.put("extra", extra);
        if (context != null) data.put("free_bytes", context.getCacheDir().getUsableSpace());
        return data;
    }
}
