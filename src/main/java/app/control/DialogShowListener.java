/*
 * Shared show-listener in which kind chooses the behavior and decides what target is cast to.
 */
package app.control;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import device.TvUtils;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final Object target;

    public DialogShowListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        switch (kind) {
            // Target must be SharedPreferences; marks the battery prompt as offered again and logs
            // it as shown.
            case 0:
                SharedPreferences preferences = (SharedPreferences) target;
                preferences.edit().putBoolean("battery_optimization_offered_v1", true).apply();
                BatteryOptimizer.logPromptOutcome("battery_prompt_shown", "shown");
                break;
            // Any other kind expects a PermissionController whose dialog window receives focus.
            default:
                TvUtils.requestDialogFocus(((PermissionController) target).dialog.getWindow().getDecorView());
                break;
        }
    }
}
