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
            parsed = new JSONObject(json == null ? "{}" : json);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        this.data = parsed;
    }

    /** Records an "apprunning" health report and returns the gap it closes, or null when there is none. */
    public JSONObject summarizeGap(JSONObject health) {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }
}
