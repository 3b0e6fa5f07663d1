package app.focus;

import android.content.Context;

/**
 * Kind 1: run on the battery executor after returning from the battery-optimisation settings;
 * checks the app's exemption status and logs it with the prompt source, e.g. "resume".
 */
public final class FocusDelay implements Runnable {
    public final int kind;
    public final Context context;
    public final String source;

    public FocusDelay(int kind, Context context, String source) {
        this.kind = kind;
        this.context = context;
        this.source = source;
    }

    @Override
    public void run() {
        // Kind 1 (the only kind): a fresh query, so the 30 s cache does not hide the user's choice;
        // e.g. exempt after "resume" gives battery_system "granted", reason "resume".
        Boolean exempt = app.control.BatteryOptimizer.queryIgnoringBatteryOptimizations(context);
        // A null answer means the status could not be read. It is logged as "unknown", not counted
        // as either choice.
        String outcome = exempt == null ? "unknown" : exempt ? "granted" : "not_granted";
        app.diagnostics.DiagnosticsManager.recordEvent("battery_request_result",
                app.diagnostics.DiagnosticsManager.jsonWith("outcome", outcome));
        // The prompt source is passed through unchanged as the reason, so results can be matched
        // to the prompt that led to them.
        onboarding.Onboarding.recordEvent("battery_system", outcome, source, null);
    }
}
