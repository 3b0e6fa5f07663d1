/*
 * Runnable that carries one of two deferred jobs, chosen by the constructor used, in shared
 * untyped fields cast back in run. Kind 0 appends a recovery outcome to the reporter's stored
 * queue and then tries to send it. Kind 1 checks, some time after a key activation, whether the
 * activation took effect. If it did not and the focused view is unchanged, it reports a navigation
 * problem.
 */
package tv.fenreren.android.livetv;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telemetry.ActivationToken;
import telemetry.NavigationTracker;

public final class DeferredTask implements Runnable {
    /**
     * The same fields mean different things per kind: for kind 0, value is a duration and number
     * an HTTP status; for kind 1, value is an activation id and number a selected position.
     */
    public final int kind;
    public final Object owner;
    public final Object subject;
    public final Object detail;
    public final Object context;
    public final int number;
    public final long value;
    public final Object extra;
    public DeferredTask(RecoveryReporter recoveryReporter, String outcome, String stage, String reason, int status, long durationMs, String incident) {
        this.kind = 0;
        this.owner = recoveryReporter;
        this.subject = outcome;
        this.detail = stage;
        this.context = reason;
        this.number = status;
        this.value = durationMs;
        this.extra = incident;
    }
    public DeferredTask(NavigationTracker tracker, ActivationToken token, long activationId, View view, Activity activity, int selectedPosition, KeyEvent keyEvent) {
        this.kind = 1;
        this.owner = tracker;
        this.subject = token;
        this.value = activationId;
        this.detail = view;
        this.context = activity;
        this.number = selectedPosition;
        this.extra = keyEvent;
    }
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                RecoveryReporter recoveryReporter = (RecoveryReporter) this.owner;
                String outcome = (String) this.subject;
                String stage = (String) this.detail;
                String reason = (String) this.context;
                int status = this.number;
                long durationMs = this.value;
                String incident = (String) this.extra;
                JSONArray allItems;
                try {
                    // A missing or unparsable stored queue starts again from an empty array, so a
                    // bad entry cannot block new reports.
                    allItems = new JSONArray(recoveryReporter.prefs.getString("queue", "[]"));
                } catch (JSONException unused) {
                    allItems = new JSONArray();
                }
                try {
                    // The duration is clamped to the range 0 to 86,400,000 ms; for example -5
                    // becomes 0 and 90,000,000 becomes 86,400,000. keepRecent then trims the grown
                    // queue before it is saved.
                    recoveryReporter.saveQueue(RecoveryReporter.keepRecent(allItems.put(new JSONObject().put("incident", incident).put("payload", new JSONObject().put("event_id", UUID.randomUUID().toString()).put("outcome", outcome).put("stage", stage).put("reason", reason).put("http_status", status).put("duration_ms", Math.max(0L, Math.min(86400000L, durationMs)))).put("at", System.currentTimeMillis()))));
                    // Sending happens on the calling thread; entries that fail stay queued, and
                    // flushQueue schedules the retries.
                    recoveryReporter.flushQueue(0);
                    return;
                } catch (JSONException unused2) {
                    return;
                }
            }
            default: {
                NavigationTracker tracker = (NavigationTracker) this.owner;
                ActivationToken token = (ActivationToken) this.subject;
                View view = (View) this.detail;
                Activity activity = (Activity) this.context;
                KeyEvent keyEvent = (KeyEvent) this.extra;
                // getClass() throws NullPointerException when tracker is null, before any other
                // work.
                tracker.getClass();
                // A changed activation id means a newer activation has arrived since this task was
                // created, so this is reported as a recovery rather than a missing result.
                if (token.activationId != this.value) {
                    tracker.reportRecovery(view, "activation_delivered");
                }
                // Report only while the same view still holds focus and selection.
                else if (!activity.isFinishing()
                        && !activity.isDestroyed()
                        && activity.hasWindowFocus()
                        && view.isAttachedToWindow()
                        && view.isShown()
                        && view.isEnabled()
                        && activity.getCurrentFocus() == view
                        && (view instanceof AdapterView
                                ? ((AdapterView<?>) view).getSelectedItemPosition() : -1
                        ) == this.number) {
                    // The key code comes from the stored event, so keyEvent must not be null on
                    // this path.
                    tracker.reportNavigation("activation_no_result", view, keyEvent.getKeyCode(), 1, 1500L);
                }
                return;
            }
        }
    }
}
