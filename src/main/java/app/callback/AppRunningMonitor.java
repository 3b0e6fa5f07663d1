package app.callback;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Reports app-running events (e.g. ("playbackstarted", "unspecified")) to the app-running monitor.
 * The monitor's endpoint is not in the code, so reports are kept on the device: prefs
 * "app_running_monitor" count each event ("count_playbackstarted" = 3) and keep the last one
 * ("last_event" = "playbackstarted:unspecified", "last_ms" = its wall-clock time).
 */
public final class AppRunningMonitor {
    public final Context context;

    public AppRunningMonitor(Context context) {
        this.context = context;
    }

    public void reportEvent(String event, String detail) {
        // Event names are short lower-case words; anything else is dropped.
        if (context == null || event == null || !event.matches("[a-z_]{1,40}")) return;
        // Keys are "count_" plus the event, so the pattern above also limits which keys can be
        // written.
        SharedPreferences prefs = context.getSharedPreferences("app_running_monitor", 0);
        // apply() writes asynchronously, so reporting does not wait on disk.
        prefs.edit().putInt("count_" + event, prefs.getInt("count_" + event, 0) + 1)
                .putString("last_event", event + ":" + (detail == null ? "" : detail))
                .putLong("last_ms", System.currentTimeMillis()).apply();
        // A null detail logs as "null" here but is stored as "".
        Log.i("AppRunningMonitor", event + " " + detail);
    }
}
