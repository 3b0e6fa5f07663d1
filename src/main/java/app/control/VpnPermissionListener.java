/*
 * Dialog button handler for a VPN permission prompt, bound to a PermissionController. Kind 0 tries
 * to obtain VPN permission and reports the outcome; any other kind reports "deferred" as not
 * granted. Kind 0 reports a refusal when another VPN is active and success when this app already
 * has consent. Otherwise it launches the system consent screen with request code 2097, and the
 * answer arrives later through the activity's result.
 */
package app.control;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;

import app.callback.MediaHelper;
import app.util.TvUtils;

import tv.fenreren.android.MainActivity;

public final class VpnPermissionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final PermissionController owner;

    public VpnPermissionListener(PermissionController permissionController, int i) {
        this.kind = i;
        this.owner = permissionController;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        boolean z;
        switch (this.kind) {
            case 0: {
                PermissionController permissionController = this.owner;
                MainActivity activity = permissionController.activity;
                try {
                    // The active-VPN check runs only when MediaHelper.isTrustSupported() is true;
                    // otherwise z is false and the flow goes straight to VpnService.prepare.
                    if (MediaHelper.isTrustSupported()) {
                        Context applicationContext = activity.getApplicationContext();
                        z = TvUtils.isVpnActive(applicationContext);
                    } else {
                        z = false;
                    }
                    if (z) {
                        permissionController.reportResult("external_vpn_active", false);
                    } else {
                        // prepare returns null when this app already holds VPN consent, and
                        // otherwise an Intent for the system consent dialog.
                        Intent prepare = VpnService.prepare(activity);
                        if (prepare == null) {
                            permissionController.reportResult("already_authorized", true);
                        } else {
                            // The flag is set before the activity starts, so it is already true
                            // when the result comes back.
                            permissionController.pendingRequest = true;
                            activity.startActivityForResult(prepare, 2097);
                            Analytics.logEvent("vpn_permission_system", "requested");
                        }
                    }
                } catch (RuntimeException unused) {
                    // Any runtime failure, e.g. ActivityNotFoundException for the consent intent,
                    // clears the pending flag and reports "unavailable".
                    permissionController.pendingRequest = false;
                    permissionController.reportResult("unavailable", false);
                }
                return;
            }
            default:
                this.owner.reportResult("deferred", false);
                return;
        }
    }
}
