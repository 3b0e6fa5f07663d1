package app.vpn;

import android.util.Log;

/**
 * Logs VPN worker failures without rethrowing, so the failure does not stop recovery.
 */
public final class VpnWorkerExceptionHandler extends c8.a_2 implements u8.s_2 {
    public VpnWorkerExceptionHandler(c8.h_2 key) {
        super(key);
    }

    @Override
    public final void x(Throwable error) {
        Log.e("EasyVPN", "VPN worker failed; recovery remains active", error);
    }
}
