package tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.fenreren.android.sports.SportsActivity;

/**
 * A result handed to the UI thread, checked against the request that produced it. Kind 1: a sports
 * events response for request id n is applied only while the screen lives and n is still its
 * latest request, e.g. the reply to request 3 is dropped once request 4 has started.
 */
public final class CheckLeaseTask implements Runnable {
    public final int id;
    public final int kind;
    public final Object target;
    public final Object value;

    public CheckLeaseTask(int id, int kind, Object target, Object value) {
        this.id = id;
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 1) {
            SportsActivity activity = (SportsActivity) target;
            if (activity.destroyed || id != activity.requestCounter) return;
            JSONObject json = (JSONObject) value;
            activity.loadInFlight = false;
            JSONArray events = json.optJSONArray("events");
            JSONArray sports = json.optJSONArray("sports");
            activity.events = events != null ? events : new JSONArray();
            activity.sports = sports != null ? sports : new JSONArray();
            activity.refreshSportChips();
            activity.applyFilters();
            return;
        }
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }
}
