package app.dispatch;

import android.content.SharedPreferences;

import org.json.JSONObject;

// Records announcement views in SharedPreferences: mode 0 updates the item's view counter and, if that fails,
// posts mode 1 to the main handler; mode 1 dismisses the shown dialog if its token matches.
public final class PrefsTask implements Runnable {
    public final int mode;
    public final AnnouncementManager host;
    public final JSONObject payload;

    public PrefsTask(AnnouncementManager host, JSONObject payload, int mode) {
        this.mode = mode;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                AnnouncementManager host = this.host;
                JSONObject payload = this.payload;
                boolean update;
                try {
                    SharedPreferences preferences = host.preferences;
                    synchronized (preferences) {
                        String key = "item:" + payload.getString("id");
                        JSONObject prefsJson = new JSONObject(
                                host.preferences.getString(key, "{}"));
                        // The token is stored as pending, so the same showing is counted once even
                        // if recorded again.
                        boolean inequal = !payload.getString("token").equals(prefsJson.optString("pending"));
                        update = true;
                        if (inequal) {
                            // The new count is the larger of stored and server views plus one;
                            // stored 3, views 5 gives 6.
                            prefsJson.put("count",
                                    Math.max(prefsJson.optInt("count"),
                                            payload.optInt("views")) + 1)
                                    .put("at", System.currentTimeMillis())
                                    .put("pending", payload.getString("token"));
                            // commit is synchronous, so a failed write is seen here.
                            update = host.preferences.edit()
                                    .putString(key, prefsJson.toString()).commit();
                        }
                    }
                } catch (Exception err) {
                    update = false;
                }
                // Any failure, including a missing id or token, leads to the dialog being
                // dismissed on the main thread.
                if (!update)
                    host.mainHandler.post(new PrefsTask(host, payload, 1));
                break;
            }
            default: {
                // The token match keeps this from closing a different announcement shown since.
                if (host.currentDialog != null && host.shownAnnouncement != null
                        && payload.optString("token").equals(host.shownAnnouncement.optString("token"))) {
                    host.currentDialog.dismiss();
                }
                break;
            }
        }
    }
}
