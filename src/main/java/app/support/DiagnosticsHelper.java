package app.support;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.fenreren.android.updates.UpdateActivity;

/**
 * Describes an installer failure for the update log: the error code is the exception's simple
 * name (e.g. "SecurityException"), and a storage error is an IOException whose message says the
 * device is out of space (ENOSPC, "No space left on device").
 */
public final class DiagnosticsHelper {
    private DiagnosticsHelper() {}

    public static String errorCode(Exception error) {
        return error == null ? "unknown" : error.getClass().getSimpleName();
    }

    public static JSONObject describe(UpdateActivity activity, File apk, Exception error) {
        JSONObject data = new JSONObject();
        try {
            data.put("error", errorCode(error));
            if (error != null && error.getMessage() != null) data.put("message", truncate(error.getMessage()));
            data.put("file_exists", apk != null && apk.isFile()).put("file_bytes", apk != null ? apk.length() : 0L);
            if (activity != null) data.put("free_bytes", activity.getCacheDir().getUsableSpace());
        } catch (JSONException | RuntimeException ignored) {
        }
        return data;
    }

    public static boolean isStorageError(Exception error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            String message = cause.getMessage();
            if (cause instanceof IOException && message != null
                    && (message.contains("ENOSPC") || message.toLowerCase(java.util.Locale.ROOT).contains("no space"))) {
                return true;
            }
        }
        return false;
    }

    private static String truncate(String text) {
        return text.length() <= 200 ? text : text.substring(0, 200);
    }
}
