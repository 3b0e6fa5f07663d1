package app.vpn;

import tv.fenreren.easyvpn.vpn.EasyVpnService;

/**
 * Suspension state for EasyVpnService.retryConnection, keeping the tunnel, attempt and retry count
 * across suspensions.
 */
public final class RetryConnectionContinuation extends e8.c_2 {
    public Object result;
    public int label;
    public m8.n_2 tunnel;
    public int attempt;
    public int retryCount;
    public final EasyVpnService service;

    public RetryConnectionContinuation(EasyVpnService service, e8.c_2 completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // The sign-bit flag tells retryConnection this frame is resuming rather than a new call.
        this.label |= Integer.MIN_VALUE;
        x8.u_2 connectionState = EasyVpnService.connectionState;
        return this.service.retryConnection(this);
    }
}
