/*
 * Saved state for a suspended EasyVpnService.connect call: the resume label, isStarted, startTime
 * and the resumed value. On resumption it records the value, sets the sign bit of label to mark
 * the resumption, and calls connect again with itself as the continuation.
 */
package app.vpn;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.MutableStateFlow;

import tv.fenreren.easyvpn.vpn.EasyVpnService;

public final class ConnectContinuation extends ContinuationImpl {
    public int label;
    public boolean isStarted;
    public long startTime;
    public Object result;
    public final EasyVpnService service;

    public ConnectContinuation(EasyVpnService service, Continuation completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        MutableStateFlow connectionState = EasyVpnService.connectionState;
        return this.service.connect(null, false, this);
    }
}
