package tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import android.util.Pair;

import java.util.List;

import resolver.DownloadTaskFactory;
import tv.fenreren.android.sports.SportsActivity;
import tv.fenreren.android.ui.DownloadItem;
import tv.fenreren.android.ui.NativeSubtitleController;
import tv.fenreren.android.ui.SubtitleCue;
import tv.fenreren.android.ui.VodPlayerPane;

/**
 * A result handed to the UI thread, checked against the request that produced it. Kind 1: a sports
 * events response for request id n is applied only while the screen lives and n is still its
 * latest request, e.g. the reply to request 3 is dropped once request 4 has started. Kind 0: a
 * direct stream resolved for load generation n (VodPlayerPane.onStreamResolved drops it once the
 * pane moved on). Kind 9: subtitle cues found in the resume cache for subtitle request n. Kinds 7
 * (a rate-limited web player), 10 (subtitle search results to pick from) and 13 (a failed stream
 * resolution) belong to the VOD player.
 */
public final class CheckLeaseTask implements Runnable {
    public final int id;
    public final int kind;
    public final Object target;
    public final Object value;

    /** The elapsed-realtime stamp of a resolved stream (the pane constructor). */
    public long stamp;

    /** A direct stream resolved for the pane's load generation, applied by onStreamResolved. */
    public CheckLeaseTask(VodPlayerPane pane, int generation, long stamp, DownloadTaskFactory resolved) {
        // For kind 0, id is the load generation. stamp is set after the shared constructor has
        // run.
        this(generation, 0, pane, resolved);
        this.stamp = stamp;
    }

    public CheckLeaseTask(int id, int kind, Object target, Object value) {
        this.id = id;
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        // The kinds are tested in order, and any kind not listed here falls through to the kind 13
        // handling at the end.
        if (kind == 1) {
            SportsActivity activity = (SportsActivity) target;
            if (activity.destroyed || id != activity.requestCounter) return;
            JSONObject json = (JSONObject) value;
            // The in-flight flag is cleared only for the latest request, so a stale reply cannot
            // end a newer load.
            activity.loadInFlight = false;
            JSONArray events = json.optJSONArray("events");
            JSONArray sports = json.optJSONArray("sports");
            // Missing arrays become empty, so chips and filters see no items instead of null.
            activity.events = events != null ? events : new JSONArray();
            activity.sports = sports != null ? sports : new JSONArray();
            activity.refreshSportChips();
            activity.applyFilters();
            return;
        }
        if (kind == 0) {
            // Stale generations are filtered inside onStreamResolved, not here.
            VodPlayerPane.onStreamResolved((VodPlayerPane) target, id, (DownloadTaskFactory) value);
            return;
        }
        if (kind == 9) {
            // Cues from the resume cache: applied only while this is still the latest request.
            NativeSubtitleController controller = (NativeSubtitleController) target;
            Pair<String, List<SubtitleCue>> cached = (Pair<String, List<SubtitleCue>>) value;
            if (controller.closed || id != controller.requestId) return;
            controller.applyCues(cached.second, new DownloadItem(cached.first, null, null));
            return;
        }
        if (kind == 7) {
            // A player API answered 429 inside the page: the pane backs off (ResultBiConsumer 1).
            tv.fenreren.android.ui.PlayerDiagnosticsBridge bridge = (tv.fenreren.android.ui.PlayerDiagnosticsBridge) target;
            JSONObject data = (JSONObject) value;
            // A missing listener also drops the report.
            if (bridge.destroyed || id != bridge.generation || bridge.onStreamError == null) return;
            // The host falls back to frame_host, then to "". The retry delay defaults to 60000 ms
            // (60 s).
            bridge.onStreamError.accept(data.optString("host", data.optString("frame_host")),
                    Long.valueOf(data.optLong("retry_after_ms", 60000L)));
            return;
        }
        if (kind == 10) {
            // Online search results to pick from; picking one downloads it (RefreshTask).
            NativeSubtitleController controller = (NativeSubtitleController) target;
            List<DownloadItem> results = (List<DownloadItem>) value;
            if (controller.closed || id != controller.requestId) return;
            // labels and actions stay index-aligned: entry i of each belongs to item i of the
            // results.
            java.util.ArrayList labels = new java.util.ArrayList();
            java.util.ArrayList actions = new java.util.ArrayList();
            for (DownloadItem item : results) {
                labels.add(item.name);
                actions.add(new tv.fenreren.android.ui.RefreshTask(controller, item, 1));
            }
            // An empty result still opens the dialog, with the empty-subtitle title and no
            // choices.
            controller.showChoiceDialog(controller.activity.getString(results.isEmpty()
                    ? tv.fenreren.android.R.string.tv_subtitle_empty : tv.fenreren.android.R.string.tv_subtitles), labels, actions);
            return;
        }
        // Kind 13: the resolution of load generation id failed; a 429 backs off, anything else
        // fails the pending load.
        VodPlayerPane pane = (VodPlayerPane) target;
        Exception error = (Exception) value;
        // The loading flag must still be set, so a load that already ended or failed is left
        // alone.
        if (pane.closed || id != pane.loadGeneration || !pane.loading) return;
        // Only status 429 retries, after a fixed 60000 ms. Other HTTP codes and exceptions fail
        // the load.
        if (error instanceof app.proxy.HttpStatusException2 && ((app.proxy.HttpStatusException2) error).statusCode == 429) {
            pane.sourceLoader.scheduleRetry(60000L);
            return;
        }
        pane.failPendingLoad();
    }
}
