package app.control;

import android.app.Application;

/**
 * The name of the first PostHog event sent once analytics is set up.
 */
public final class BackCallback {
    private BackCallback() {}

    /**
     * "app_start": the event ProxyRequests.initAnalytics captures once per process after setup,
     * carrying the super-properties (campaign, version, device form, memory) as its properties.
     */
    public static String create(Application application) {
        // The application argument is not read, so every caller gets the same event name.
        return "app_start";
    }
}
