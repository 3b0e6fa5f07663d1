package telemetry;

/** Debounced navigation check run after a DPAD keypress. */
public final class FocusCheckTask implements Runnable {
    public final NavigationTracker monitor;
    public final android.app.Activity activity;
    public final android.view.View view;
    public final int selectedPosition;
    public final android.view.KeyEvent keyEvent;
    public final long eventTimeMs;
    public final ActivationToken activation;
    public final long activationId;
    public final boolean checkStall;
    public final int focusKey;

    public FocusCheckTask(NavigationTracker monitor, android.app.Activity a, android.view.View v, int pos, android.view.KeyEvent ev, long ts, ActivationToken act, long actId, boolean cs, int fk) {
        this.monitor = monitor; this.activity = a; this.view = v; this.selectedPosition = pos;
        this.keyEvent = ev; this.eventTimeMs = ts; this.activation = act; this.activationId = actId;
        this.checkStall = cs; this.focusKey = fk;
    }

    @Override
    public void run() {
        // Skipped when the activity is ending or lacks window focus, so checks from a backgrounded
        // screen do not count.
        if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()) return;
        android.view.View f = activity.getCurrentFocus();
        long now = android.os.SystemClock.elapsedRealtime();
        // Forward progress: focus moved OR a list item was selected (same view, different item)
        boolean sameView = f == view;
        // ListViews update selected state without moving focus — check if selected changed.
        // Sentinel is -1.
        int currentSelectedPosition = -1;
        if (f instanceof android.widget.AdapterView) {
            currentSelectedPosition = ((android.widget.AdapterView<?>) f).getSelectedItemPosition();
        }
        // The -1 sentinel also means a non-list focused view is compared against the saved
        // position; any other saved value counts as an item change.
        boolean itemChanged = sameView && currentSelectedPosition != selectedPosition;
        // Focus lost (f == null) is not progress: it falls through to the no-focus failure below.
        if (f != null && (!sameView || itemChanged)) {
            monitor.stallCount = 0;
            monitor.reportRecovery(f, "focus_moved");
            return;
        }
        android.view.KeyEvent ev = keyEvent;
        long ts = eventTimeMs;
        // No focused view, hidden, or disabled → navigation failure
        if (f == null || !f.isShown() || !f.isEnabled()) {
            monitor.reportNavigation("navigation_no_focus", f, ev.getKeyCode(), 1, now - ts);
            return;
        }
        // Focused view that cannot be activated → navigation failure
        if (!f.isClickable() && !(f instanceof android.widget.AdapterView)
            && !(f instanceof android.widget.EditText)
            && !NavigationTracker.isInVideoSurface(f)
            && !device.TvUtils.isFaqItem(f)) {
            monitor.reportNavigation("navigation_no_focus", f, ev.getKeyCode(), 1, now - ts);
            return;
        }
        // Activation check — has OK click delivered?
        ActivationToken act = activation;
        // The token's id changing since the keypress means the click was delivered.
        if (act != null && act.activationId != activationId) {
            // Recovery completion — activation delivered, reset and confirm.
            monitor.stallCount = 0;
            monitor.reportRecovery(f, "activation_delivered");
            return;
        }
        // Stall check
        if (!checkStall) { monitor.stallCount = 0; return; }
        // A different key, or more than 4 s since the last check, starts a new stall run timed
        // from this keypress.
        if (monitor.lastKeyCode != focusKey || now - monitor.lastFocusMs > 4000) {
            monitor.stallCount = 0;
            monitor.stallStartMs = ts;
        }
        monitor.lastKeyCode = focusKey;
        monitor.lastFocusMs = now;
        monitor.stallCount++;
        // Reports from the third consecutive stalled press onward, with time since the first press
        // of the run.
        if (monitor.stallCount >= 3) monitor.reportNavigation("navigation_stall", f, ev.getKeyCode(), monitor.stallCount, now - monitor.stallStartMs);
    }
}
