/*
 * Holds the suspended state of EasyVpnService.loadConfig, keeping configName and the resume label
 * across the suspension; invokeSuspend stores the resumed value, sets the sign bit of label and
 * calls loadConfig again with this object.
 */
package app.vpn;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import tv.fenreren.easyvpn.vpn.EasyVpnService;

public final class LoadConfigContinuation extends ContinuationImpl {
    public int label;
    public String configName;
    public Object result;
    public final EasyVpnService service;

    public LoadConfigContinuation(EasyVpnService service, Continuation completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return EasyVpnService.loadConfig(this.service, this);
    }
}
