/*
 * Suspension state for EasyVpnService.awaitHandshake: keeps the resume label, config and
 * lastHandshakeTs across suspensions and, on resumption, stores the delivered value and re-enters
 * awaitHandshake with itself.
 */
package app.vpn;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import tv.fenreren.easyvpn.vpn.EasyVpnService;

public final class AwaitHandshakeContinuation extends ContinuationImpl {
    public int label;
    public u7.b_2 config;
    public long lastHandshakeTs;
    public Object result;
    public final EasyVpnService service;

    public AwaitHandshakeContinuation(EasyVpnService service, Continuation completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks a resumption, following the usual coroutine convention.
        this.label |= Integer.MIN_VALUE;
        return EasyVpnService.awaitHandshake(this.service, this);
    }
}
