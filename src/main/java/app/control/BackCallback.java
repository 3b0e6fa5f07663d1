package app.control;

import android.app.Application;

/**
 * The name of the first PostHog event sent once analytics is set up.
 */
public final class BackCallback {
    private BackCallback() {}

    public static String create(Application application) {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }
}
