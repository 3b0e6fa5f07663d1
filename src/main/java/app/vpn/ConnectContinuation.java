package app.vpn;

import tv.fenreren.easyvpn.vpn.EasyVpnService;

/**
 * Suspension state for EasyVpnService.connect, keeping the started flag and start time across
 * suspensions.
 */
public final class ConnectContinuation extends e8.c_2 {
    public int label;
    public boolean isStarted;
    public long startTime;
    public Object result;
    public final EasyVpnService service;

    public ConnectContinuation(EasyVpnService service, e8.c_2 completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // Sets the resumed marker; connect is re-entered with this frame and reads the saved
        // state.
        this.label |= Integer.MIN_VALUE;
        x8.u_2 connectionState = EasyVpnService.connectionState;
        return this.service.connect(null, false, this);
    }
}
