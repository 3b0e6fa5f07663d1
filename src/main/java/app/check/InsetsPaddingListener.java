package app.check;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics.AppStartInfoSampler;
import app.updater.UpdateDownloader;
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
        // A timestamp of 0 or less never matches.
        if (startupTimestampNs <= 0L) return false;
        // Time spent in deep sleep counts on the elapsed-realtime clock but not on uptime.
        long sleepOffsetMs = SystemClock.elapsedRealtime() - observedUptimeMs;
        // For example, 5 300 000 000 ns gives 5 300 ms, minus 1 000 is 4 300. Against a process
        // start of 4 000 the gap is 300, inside a 2 000 window.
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

    /**
     * Hands a downloaded APK to the system package installer. The file is verified again first
     * (SHA-256, package, version, signer), so a file changed on disk after the download is refused
     * with UpdateSecurityException("checksum_mismatch") and never reaches the installer. The
     * session's result comes back to the update screen, which checks the version on resume.
     */
    public static void installPackage(UpdateActivity activity, File apk, UpdatePolicy policy) throws Exception {
        // Checked before any session exists, so a refused file leaves nothing to abandon.
        UpdateDownloader.verifyApk(activity, apk, policy);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        params.setSize(apk.length());
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("update.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                // fsync makes the written bytes durable. Both streams are closed before commit.
                session.fsync(output);
            }
            Intent result = new Intent(activity, UpdateActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // sessionId as the request code keeps each session's PendingIntent distinct.
            // FLAG_MUTABLE lets the installer add its status extras.
            PendingIntent pending = PendingIntent.getActivity(activity, sessionId, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pending.getIntentSender());
        } catch (Exception failure) {
            // Any failure after createSession abandons the session before rethrowing, so no
            // half-written session is left.
            installer.abandonSession(sessionId);
            throw failure;
        }
    }
}
