package app.vpn;

import tv.fenreren.easyvpn.vpn.EasyVpnService;

/**
 * Suspension state for EasyVpnService.shutdown; it needs only the result and label.
 */
public final class ShutdownContinuation extends e8.c_2 {
    public Object result;
    public int label;
    public final EasyVpnService service;

    public ShutdownContinuation(EasyVpnService service, e8.c_2 completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // The sign-bit flag tells shutdown this frame is resuming.
        this.label |= Integer.MIN_VALUE;
        return EasyVpnService.shutdown(this.service, this);
    }
}
