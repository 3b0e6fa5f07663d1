/*
 * Suspension state for EasyVpnService.retryConnection, keeping the tunnel reference cell plus
 * attempt and retryCount between suspensions; invokeSuspend records the resumed value, sets the
 * sign bit of label and re-enters retryConnection with this object.
 */
package app.vpn;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlin.jvm.internal.Ref;

import tv.fenreren.easyvpn.vpn.EasyVpnService;

public final class RetryConnectionContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public Ref.ObjectRef tunnel;
    public int attempt;
    public int retryCount;
    public final EasyVpnService service;

    public RetryConnectionContinuation(EasyVpnService service, Continuation completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        MutableStateFlow connectionState = EasyVpnService.connectionState;
        return this.service.retryConnection(this);
    }
}
