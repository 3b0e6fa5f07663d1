package app.health;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored callback-health state (prefs "callback_health"), parsed from its JSON text; text that
 * is not a JSON object gives an empty state, e.g. new RuntimeConfig("") has data {}.
 */
public final class RuntimeConfig {
    public final Object data;

    public RuntimeConfig(String json) {
        JSONObject parsed;
        try {
            // Null text is read as an empty object.
            parsed = new JSONObject(json == null ? "{}" : json);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        this.data = parsed;
    }

    /**
     * Records an "apprunning" health report and returns the gap it closes, or null when there is none.
     * The state counts the reports that failed since the last delivered one ("delivered" or
     * "deduplicated"); the next delivered report closes that gap, e.g. after failures at 1000 and
     * 4000 and a success at 9000 (last success 500) the gap is {"failed_reports":2,
     * "first_failure_ms":1000,"last_delivered_ms":500,"recovered_ms":9000,"gap_ms":8500}.
     */
    public JSONObject summarizeGap(JSONObject health) {
        JSONObject state = (JSONObject) data;
        // A report without occurred_ms counts as happening now.
        long occurred = health.optLong("occurred_ms", System.currentTimeMillis());
        String outcome = health.optString("outcome");
        int failed = state.optInt("failed_reports", 0);
        try {
            // Any other outcome counts as a failure, including a missing one (optString gives "").
            if (!"delivered".equals(outcome) && !"deduplicated".equals(outcome)) {
                // The start of a failure run is kept only from the run's first report.
                if (failed == 0) state.put("first_failure_ms", occurred);
                state.put("failed_reports", failed + 1).put("last_failure_ms", occurred);
                return null;
            }
            JSONObject gap = null;
            if (failed > 0) {
                long first = state.optLong("first_failure_ms", occurred);
                // With no earlier delivery, the gap is measured from the first failure. For
                // example, failures at 1000 and 4000 then success at 9000 give gap_ms 8000.
                long since = state.has("last_delivered_ms") ? state.optLong("last_delivered_ms") : first;
                gap = new JSONObject().put("failed_reports", failed).put("first_failure_ms", first)
                        .put("recovered_ms", occurred).put("gap_ms", Math.max(0L, occurred - since));
                if (state.has("last_delivered_ms")) gap.put("last_delivered_ms", since);
            }
            // A delivered report starts a fresh run; last_failure_ms stays as it was.
            state.remove("first_failure_ms");
            state.put("failed_reports", 0).put("last_delivered_ms", occurred);
            return gap;
        } catch (JSONException e) {
            return null;
        }
    }
}
