/*
 * Continuation for EasyVpnService.shutdown that keeps only a resume label and the resumed value;
 * each resumption stores the value, flags label and calls shutdown again with this instance.
 */
package app.vpn;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import tv.fenreren.easyvpn.vpn.EasyVpnService;

public final class ShutdownContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final EasyVpnService service;

    public ShutdownContinuation(EasyVpnService service, Continuation completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return EasyVpnService.shutdown(this.service, this);
    }
}
