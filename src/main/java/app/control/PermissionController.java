package app.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.f5_2;

import app.callback.MediaHelper;
import app.layout.LayoutCallback;
import tv.fenreren.android.MainActivity;

/**
 * Tracks the VPN permission request and records its outcome.
 */
public final class PermissionController {

    private static final String PREFS = "easyvpn_permission";

    public final MainActivity activity;
    public final LayoutCallback callback;
    public final SharedPreferences prefs;

    public AlertDialog dialog;
    public boolean pendingRequest;
    public boolean resultDelivered;

    public PermissionController(MainActivity activity, Bundle savedInstanceState, LayoutCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.pendingRequest = savedInstanceState != null
                && savedInstanceState.getBoolean("easyvpn_permission_pending", false);
    }

    /** Marks the permission as decided, logs the outcome and posts the follow-up step. */
    public final void reportResult(String outcome, boolean withTrust) {
        if (resultDelivered) {
            return;
        }
        prefs.edit().putBoolean("decided", true).apply();
        final MainActivity activity = this.activity;
        if (withTrust && MediaHelper.isTrustSupported()) {
            f5_2.q(activity.getApplicationContext(), true, false);
        }
        Analytics.logEvent("vpn_permission_result", outcome);
        activity.getWindow().getDecorView().post(new actions.ActionRunnable(6, this));
    }

    /** Whether the consent was decided before (prefs "easyvpn_permission", key "decided"). */
    public final boolean isDecided() {
        return prefs.getBoolean("decided", false);
    }

    /**
     * The consent prompt: "Continue" asks Android (VpnService.prepare, request 2097), "Not now"
     * and Back record "deferred" and "dismissed"; either way the main screen's next step follows.
     */
    public final void showConsentDialog() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            activity.getWindow().getDecorView().post(callback);
            return;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(tv.fenreren.android.R.string.vpn_permission_title)
                .setMessage(tv.fenreren.android.R.string.vpn_permission_message)
                .setPositiveButton(tv.fenreren.android.R.string.vpn_permission_allow, new VpnPermissionListener(this, 0))
                .setNegativeButton(tv.fenreren.android.R.string.vpn_permission_later, new VpnPermissionListener(this, 1))
                .create();
        dialog.setOnCancelListener(new CancelListener(0, this));
        dialog.setOnShowListener(new DialogShowListener(1, this));
        dialog.show();
        Analytics.logEvent("vpn_permission_prompt", "shown");
    }

    /** The system consent screen (request 2097) returned: RESULT_OK grants, anything else denies. */
    public final void onActivityResult(int resultCode) {
        if (!pendingRequest) return;
        pendingRequest = false;
        if (resultCode == android.app.Activity.RESULT_OK) {
            reportResult("granted", true);
        } else {
            reportResult("denied", false);
        }
    }

    public final void saveState(Bundle outState) {
        outState.putBoolean("easyvpn_permission_pending", pendingRequest);
    }
}
