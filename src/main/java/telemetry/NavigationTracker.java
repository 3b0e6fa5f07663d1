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

    /**
     * The key hook for an activity's dispatchKeyEvent (before the view tree sees the key). A
     * D-pad arrow press is checked 250 ms later by a FocusCheckTask (focus moved, or a stall from
     * the third press in a row); an OK/Enter press on a view wired by setActivationListener is
     * checked 1500 ms later by lt.DeferredTask kind 1 (click delivered or "activation_no_result").
     * Key-ups, repeats of OK and other keys are ignored.
     */
    public void onKeyEvent(android.app.Activity activity, android.view.KeyEvent ev) {
        if (ev.getAction() != android.view.KeyEvent.ACTION_DOWN) return;
        android.view.View v = activity.getCurrentFocus();
        int pos = v instanceof android.widget.AdapterView ? ((android.widget.AdapterView<?>) v).getSelectedItemPosition() : -1;
        ActivationToken act = v != null && v.getTag(R.id.remote_activation) instanceof ActivationToken ? (ActivationToken) v.getTag(R.id.remote_activation) : null;
        long actId = act == null ? 0 : act.activationId;
        long now = android.os.SystemClock.elapsedRealtime();
        int code = ev.getKeyCode();
        lastEventMs = now;
        focusView = v;
        activation = act;
        switch (code) {
            case android.view.KeyEvent.KEYCODE_DPAD_UP:
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
            case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
                navigationCount++;
                mainHandler.postDelayed(new FocusCheckTask(this, activity, v, pos, ev, now, act, actId, true, code), 250);
                return;
            case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
            case android.view.KeyEvent.KEYCODE_ENTER:
            case android.view.KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (act != null && ev.getRepeatCount() == 0) {
                    mainHandler.postDelayed(new tv.fenreren.android.livetv.DeferredTask(this, act, actId, v, activity, pos, ev), 1500);
                }
                return;
            default:
        }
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
