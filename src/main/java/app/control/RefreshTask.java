package app.control;

import org.json.JSONArray;
import org.json.JSONObject;

import app.catalog.PlaybackApi;
import tv.fenreren.android.MainActivity;

/**
 * Checks the content platform's config revision for the main screen and posts
 * {@code new DispatchTask(this, revision, snapshot, 2)} with the result (either may be null when
 * that part was not returned), e.g. revision "42", snapshot "code:…". The snapshot's code is the
 * enabled provider ids, the rest their names, e.g. "vidsrc,alpha:Vidsrc,Alpha": a provider turned on
 * or off is a code change, a rename only a snapshot change. Runs on a worker thread.
 */
public final class RefreshTask implements Runnable {
    public final MainActivity activity;

    public RefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String revision = null, snapshot = null;
        try {
            PlaybackApi.refreshConfig();
            revision = PlaybackApi.configRevision();
            snapshot = snapshotOf(PlaybackApi.config);
        } catch (Exception ignored) {
            // An unreachable or unsupported config leaves both parts null: nothing is applied.
        }
        // An empty revision is treated as none, so DispatchTask sees null rather than "".
        if (revision != null && revision.isEmpty()) revision = null;
        // Posted even when both parts are null, so each run gives the main thread exactly one
        // result.
        MainActivity.getMainHandler(activity).post(new DispatchTask(this, revision, snapshot, 2));
    }

    /** The snapshot of a config, e.g. {providers:[{id:"a",name:"A",enabled:true}]} gives "a:A". */
    public static String snapshotOf(JSONObject config) {
        StringBuilder code = new StringBuilder(), names = new StringBuilder();
        JSONArray providers = config == null ? null : config.optJSONArray("providers");
        for (int i = 0; providers != null && i < providers.length(); i++) {
            JSONObject provider = providers.optJSONObject(i);
            // Disabled or malformed entries leave no trace, so switching one off changes the code
            // part.
            if (provider == null || !provider.optBoolean("enabled", false)) continue;
            // Separators go into both lists together, keeping ids and names aligned by position.
            if (code.length() > 0) { code.append(','); names.append(','); }
            code.append(provider.optString("id"));
            names.append(provider.optString("name"));
        }
        // With no enabled providers the result is ":" rather than null.
        return code + ":" + names;
    }
}
