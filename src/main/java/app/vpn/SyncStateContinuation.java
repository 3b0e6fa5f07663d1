/*
 * Holds the suspended state of EasyVpnService.syncState: the resume label, the pipeline Mutex and
 * a stage number saved across suspensions, plus the resumed value; invokeSuspend re-enters
 * syncState with itself after setting the sign bit of label.
 */
package app.vpn;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.sync.Mutex;

import tv.fenreren.easyvpn.vpn.EasyVpnService;

public final class SyncStateContinuation extends ContinuationImpl {
    public int label;
    public Mutex pipeline;
    public int stage;
    public Object result;
    public final EasyVpnService service;

    public SyncStateContinuation(EasyVpnService service, Continuation completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        MutableStateFlow connectionState = EasyVpnService.connectionState;
        return this.service.syncState(this);
    }
}
