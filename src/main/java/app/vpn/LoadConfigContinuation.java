package app.vpn;

import tv.fenreren.easyvpn.vpn.EasyVpnService;

/**
 * Suspension state for EasyVpnService.loadConfig, keeping the config name across suspensions.
 */
public final class LoadConfigContinuation extends e8.c_2 {
    public int label;
    public String configName;
    public Object result;
    public final EasyVpnService service;

    public LoadConfigContinuation(EasyVpnService service, e8.c_2 completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // The sign-bit flag makes loadConfig continue from the stored label.
        this.label |= Integer.MIN_VALUE;
        return EasyVpnService.loadConfig(this.service, this);
    }
}
