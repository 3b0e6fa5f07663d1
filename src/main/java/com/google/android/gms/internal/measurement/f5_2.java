package com.google.android.gms.internal.measurement;

import android.content.Context;

import app.proxy.VodSession;
import tv.fenreren.easyvpn.vpn.EasyVpnService;

/**
 * App statics R8 merged into a GMS-named holder: VOD route telemetry (i), the software-decoding
 * preference of the web player (l) and the trusted-VPN setting saved after the VPN permission
 * prompt (q).
 */
public final class f5_2 {
    private f5_2() {
    }

    /**
     * Records one route event with the session's route state. Example: i("restart", host, session)
     * after a proxy switch; detail may be null or "".
     */
    public static void i(String event, String detail, VodSession routeState) {
        String route;
        // Locked so isProxied and currentProxy are read as one state; hostKey is read outside the
        // lock.
        synchronized (routeState) {
            route = routeState.isProxied() ? app.proxy.ProxyCatalogue.keyOf(routeState.currentProxy) : "direct";
        }
        // A null or empty detail adds nothing, e.g. i("restart", null, s) with no proxy logs
        // "restart route=direct host=" plus hostKey.
        android.util.Log.i("VodRoute", event + (detail == null || detail.isEmpty() ? "" : " " + detail) + " route=" + route + " host=" + routeState.hostKey);
    }

    /** True when the web player should prefer software decoding on this device. */
    public static boolean l(Context context) {
        // The native player stores "software" with the firmware once software decoding played on it
        // (PlayerTickTask); an update of the firmware asks again.
        android.content.SharedPreferences prefs = context.getSharedPreferences("vod_decoder_preference_v1", 0);
        // Both must hold. After a firmware update the fingerprint differs, so this is false until
        // a new choice is stored.
        return prefs.getBoolean("software", false) && android.os.Build.FINGERPRINT.equals(prefs.getString("firmware", ""));
    }

    /** Saves the VPN trust choice made in the permission prompt (PermissionController). */
    public static void q(Context context, boolean trusted, boolean fromSettings) {
        // The choice is the VPN service's auto-connect setting; a trusted choice starts it now.
        new EasyVpnService.Preferences(context).setAutoConnect(trusted);
        // An untrusted choice only saves auto-connect as off; it does not stop a running service
        // here.
        if (trusted) {
            // The reason string records where the choice was made.
            EasyVpnService.start(context, fromSettings ? "settings" : "permission_prompt");
        }
    }
}
