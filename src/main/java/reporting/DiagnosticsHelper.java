package reporting;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the "update_transfer" event of a failed APK download: the error name and message, the
 * size of the partial file and the free space, e.g. {"error":"SocketTimeoutException",
 * "part_bytes":1048576,"free_bytes":…}.
 */
public final class DiagnosticsHelper {
    private DiagnosticsHelper() {}

    public static JSONObject buildTransferEvent(Context context, File part, IOException failure) throws JSONException {
        JSONObject data = new JSONObject().put("error", exceptionName(failure));
        if (failure != null && failure.getMessage() != null) {
            String message = failure.getMessage();
            // The message is cut to its first 200 characters, so a 350-character message keeps
            // 200.
            data.put("message", message.length() <= 200 ? message : message.substring(0, 200));
        }
        // A missing part, or one that is not a regular file, reports 0 bytes.
        data.put("part_bytes", part != null && part.isFile() ? part.length() : 0L);
        // Without a context the free_bytes key is left out. Free space is measured on the cache
        // directory.
        if (context != null) data.put("free_bytes", context.getCacheDir().getUsableSpace());
        return data;
    }

    public static String exceptionName(Throwable error) {
        // Null gives "unknown" instead of failing.
        return error == null ? "unknown" : error.getClass().getSimpleName();
    }
}
