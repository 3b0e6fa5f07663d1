/*
 * Keeps recovery outcome reports in a shared-preferences JSON queue and posts each one to a
 * failover outcome endpoint, keeping the ones that fail. The queue is trimmed to the newest 128
 * entries from the last 24 hours before each send. Failed entries are retried up to three more
 * times on a single background thread, and construction starts a flush of anything left from
 * before.
 */
package tv.fenreren.android.livetv;

import android.content.SharedPreferences;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dispatch.NamedThreadFactory;

public final class RecoveryReporter {
    private static final int MAX_ITEMS = 128;
    private static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    private static final int MAX_ATTEMPTS = 3;
    private static final int[] DELAYS = {5, 15, 60};
    /**
     * One static single-thread scheduler is shared by every instance, so flushes from all
     * reporters run one at a time.
     */
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(21));
    public final LiveTvApiClient reporter;
    public final SharedPreferences prefs;

    public RecoveryReporter(LiveTvActivity activity, LiveTvApiClient reporter) {
        this.reporter = reporter;
        this.prefs = activity.getApplicationContext().getSharedPreferences("live_tv_recovery_reports", android.content.Context.MODE_PRIVATE);
        // Queued reports are flushed as soon as the reporter exists, without waiting for a new
        // report.
        executor.execute(() -> flushQueue(0));
    }

    public final void flushQueue(int attempt) {
        JSONArray source;
        try { source = new JSONArray(prefs.getString("queue", "[]")); }
        catch (JSONException omitted) { source = new JSONArray(); }
        try {
            // An entry without a numeric "at" makes keepRecent throw, which ends this flush in the
            // catch below without sending anything.
            source = keepRecent(source);
            saveQueue(source);
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.getJSONObject(i);
                try {
                    this.reporter.postLeaseRequest("/failovers/" + item.getString("incident") + "/outcome",
                        item.getJSONObject("payload"), null);
                } catch (Exception failure) {
                    remaining.put(item);
                }
            }
            saveQueue(remaining);
            // Retries wait DELAYS[attempt] seconds: 5 after attempt 0, 15 after attempt 1 and 60
            // after attempt 2. Attempt 3 schedules nothing, which also keeps the index within the
            // array.
            if (remaining.length() > 0 && attempt < MAX_ATTEMPTS) {
                executor.schedule(() -> flushQueue(attempt + 1),
                    DELAYS[attempt], TimeUnit.SECONDS);
            }
        } catch (JSONException ignored) {
            // Reporting is best-effort.
        }
    }

    /**
     * commit() writes synchronously, so the queue is on disk when this returns.
     */
    public final void saveQueue(JSONArray items) { prefs.edit().putString("queue", items.toString()).commit(); }

    public static JSONArray keepRecent(JSONArray input) throws JSONException {
        JSONArray output = new JSONArray();
        long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
        // Only the last MAX_ITEMS entries are examined; for example, with 200 entries indexes 72
        // to 199 are checked, and each one older than 24 hours is dropped.
        for (int i = Math.max(0, input.length() - MAX_ITEMS); i < input.length(); i++) {
            if (input.getJSONObject(i).getLong("at") >= cutoff) output.put(input.getJSONObject(i));
        }
        return output;
    }
}
