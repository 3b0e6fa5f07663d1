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
}
