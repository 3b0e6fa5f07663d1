package app.control;

import android.os.Bundle;

/**
 * One queued analytics event, e.g. ("player_opened", {value: "movie"}).
 */
public final class AnalyticsEvent {
    /**
     * Stored as given. Analytics always passes its own bundle, never the caller's.
     */
    public final String name;
    public final Bundle params;

    public AnalyticsEvent(String name, Bundle params) {
        this.name = name;
        this.params = params;
    }
}
