/*
 * Handles a dialog cancelled by back or a tap outside, in one of two ways chosen by kind. Kind 0
 * reports a dismissed, ungranted result to a PermissionController. Any other kind records a
 * launcher-offer dismissal and finishes a LauncherSetup.
 */
package app.control;

import android.content.DialogInterface;

import onboarding.Onboarding;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public CancelListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                ((PermissionController) this.target).reportResult("dismissed", false);
                return;
            default:
                // target must be the type that matches kind, or this cast throws
                // ClassCastException.
                LauncherSetup setup = (LauncherSetup) this.target;
                Onboarding.recordEvent("launcher_offer", "dismissed", "back_or_outside", null);
                setup.finishSetup();
                return;
        }
    }
}
