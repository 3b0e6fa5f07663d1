package app.vpn;

import tv.fenreren.easyvpn.vpn.EasyVpnService;

/**
 * Suspension state for EasyVpnService.syncState, keeping the pipeline and current stage across
 * suspensions.
 */
public final class SyncStateContinuation extends e8.c_2 {
    public int label;
    public c9.a_2 pipeline;
    public int stage;
    public Object result;
    public final EasyVpnService service;

    public SyncStateContinuation(EasyVpnService service, e8.c_2 completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // The sign-bit flag makes syncState resume at the stored label.
        this.label |= Integer.MIN_VALUE;
        x8.u_2 connectionState = EasyVpnService.connectionState;
        return this.service.syncState(this);
    }
}
