package telemetry;

import app.control.Analytics;

import app.proxy.ClickHandler;

import tv.fenreren.android.R;

/**
 * Tracks DPAD navigation failures and activation success.
 *
 * Two failure modes:
 * 1. NAVIGATION FAILURE — focus goes null or stalls (DPAD press doesn't move focus)
 * 2. ACTIVATION FAILURE — focus moves correctly but OK/Enter produces no response
 */
public final class NavigationTracker {
    private static final String EVENT_NAVIGATION_RECOVERED = "navigation_recovered";
    public final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    public String lastFailure;
    public long lastReportMs;
    public final java.util.HashMap<String, Long> lastReported = new java.util.HashMap<>();
    // Nav failure tracking
    public int stallCount;
    public long stallStartMs;
    public int lastKeyCode;
    public long lastFocusMs;
    public long lastEventMs;
    // Activation tracking
    public ActivationToken activation;
    public android.view.View focusView;
    public int navigationCount;

    /** Returns true if the view or one of its ancestors is a video surface or a WebView. */
    public static boolean isInVideoSurface(android.view.View v) {
        // Walks up the parent chain until a parent is not a View, such as the view root.
        for (android.view.View p = v; p != null; p = (p.getParent() instanceof android.view.View) ? (android.view.View) p.getParent() : null) {
            if (Boolean.TRUE.equals(p.getTag(R.id.tv_video_surface)) || p instanceof android.webkit.WebView) return true;
        }
        return false;
    }

        /** Base bundle shared by both navigation failures and activation failures. */
    public static android.os.Bundle buildBaseBundle(android.view.View target) {
        android.os.Bundle b = new android.os.Bundle();
        b.putString("target", ViewTargets.describeTarget(target));
        b.putString("app_version", "1.2.125");
        b.putString("device_model", android.os.Build.MODEL);
        b.putString("device_manufacturer", android.os.Build.MANUFACTURER);
        return b;
    }

    /** Wraps a View.OnClickListener with activation detection. */
    public static void setActivationListener(android.view.View v, android.view.View.OnClickListener l) {
        ActivationToken a = new ActivationToken();
        // The token is stored on the view so a FocusCheckTask can compare its activationId before
        // and after a keypress.
        v.setTag(R.id.remote_activation, a);
        v.setOnClickListener(new ClickHandler(6, a, l));
    }

    /** Single-report failure — throttled to once per 30 seconds per target+event. */
    public void reportNavigation(String eventName, android.view.View target, int keyCode, int repeatCount, long elapsedMs) {
        long now = android.os.SystemClock.elapsedRealtime();
        // Throttle by target+event key (30 seconds per combination)
        String throttleKey = eventName + ":" + ViewTargets.describeTarget(target);
        Long lastEventTime = lastReported.get(throttleKey);
        // Same event on the same target within 30 s is dropped; different targets are throttled
        // independently.
        if (lastEventTime != null && now - lastEventTime < 30_000) {
            return; // Throttled — don't report again for this target+event combination
        }
        // Cap dedup map size — clear it when full (prevents unbounded growth)
        if (lastReported.size() >= 128) {
            lastReported.clear();
        }
        lastReported.put(throttleKey, now);
        // Capture failure state for recovery tracking
        lastFailure = eventName;
        lastReportMs = now;
        android.os.Bundle b = buildBaseBundle(target);
        b.putString("key", android.view.KeyEvent.keyCodeToString(keyCode));
        b.putLong("repeat_count", repeatCount);
        b.putLong("elapsed_ms", elapsedMs);
        b.putString("expected_action", eventName.equals("activation_no_result") ? "click_handler" : "move_focus");
        Analytics.logEvent(eventName, b);
    }

    /** Report recovery — called when focus moves or activation delivers after a failure. */
    public void reportRecovery(android.view.View newFocus, String trigger) {
        // Recovery is sent only after a reported failure; throttled failures do not arm it.
        if (lastFailure == null) return;
        android.os.Bundle b = buildBaseBundle(newFocus);
        b.putString("failure_type", lastFailure);
        b.putString("reason", trigger);
        b.putLong("elapsed_ms", android.os.SystemClock.elapsedRealtime() - lastReportMs);
        Analytics.logEvent(EVENT_NAVIGATION_RECOVERED, b);
        lastFailure = null; // Reset for next failure cycle
    }
}
