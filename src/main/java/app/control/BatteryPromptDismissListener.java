/*
 * Reports a back press or outside touch on the battery prompt as a dismissal, which also completes
 * onboarding.
 */
package app.control;

import android.content.DialogInterface;

public final class BatteryPromptDismissListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialog) {
        BatteryOptimizer.logPromptOutcome("battery_prompt_dismissed", "cancelled");
    }
}
