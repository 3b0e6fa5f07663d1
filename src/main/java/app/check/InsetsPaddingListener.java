package app.check;

import android.app.Application;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics.AppStartInfoSampler;
import app.updater.UpdatePolicy;
import tv.fenreren.android.updates.UpdateActivity;

/**
 * Static helpers for start-up diagnostics and the installer. A platform start timestamp (ns on the
 * elapsed-realtime clock) matches the process start when, moved to the uptime-ms clock, it lies
 * within the window, e.g. a bind-application time 300 ms after the process start matches a
 * 2000 ms window.
 */
public final class InsetsPaddingListener {
    private InsetsPaddingListener() {}

    public static boolean matchesStartTime(long processStartUptimeMs, long observedUptimeMs, long startupTimestampNs, long windowMs) {
        if (startupTimestampNs <= 0L) return false;
        // Time spent in deep sleep counts on the elapsed-realtime clock but not on uptime.
        long sleepOffsetMs = SystemClock.elapsedRealtime() - observedUptimeMs;
        long startupUptimeMs = startupTimestampNs / 1_000_000L - sleepOffsetMs;
        return Math.abs(startupUptimeMs - processStartUptimeMs) <= windowMs;
    }

    /** The "platform_start" event: process name, SDK level and, on API 35+, the matched start record. */
    public static JSONObject buildPlatformInfo(Application application, String processName) {
        JSONObject output = new JSONObject();
        try {
            output.put("process", processName).put("sdk", Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT >= 35) {
                return AppStartInfoSampler.findCurrentProcessStart(application, processName, output);
            }
            return output.put("outcome", "unsupported_sdk");
        } catch (JSONException | RuntimeException error) {
            try {
                output.put("outcome", "error").put("error", error.getClass().getSimpleName());
            } catch (JSONException ignored) {
            }
            return output;
        }
    }

    public static void installPackage(UpdateActivity activity, File apk, UpdatePolicy policy) throws Exception {
        throw new UnsupportedOperationException("not yet: Self-update: policy check, APK download and verification, update screen");
    }
}
