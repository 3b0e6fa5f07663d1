package o6;

import app.vpn.UdpRelay;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body picked by kind. Kind 2: the receive/idle loop of a SOCKS5 UDP association
 * (ClientSessionCoroutine), which ends the association once it has been idle too long.
 */
public final class f0_2 extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final UdpRelay relay;
    public final int kind;

    public f0_2(UdpRelay relay, Continuation completion, int kind) {
        super(2, completion);
        this.relay = relay;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object scopeArg, Object completionArg) {
        f0_2 task = (f0_2) create((CoroutineScope) scopeArg, (Continuation) completionArg);
        return task.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        f0_2 task = new f0_2(this.relay, completion, this.kind);
        task.scope = scope;
        return task;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        // Kind 2: replies from the targets back to the client until the association ends.
        try {
            this.relay.relayReplies();
        } catch (java.io.IOException ignored) {
        }
        return Unit.INSTANCE;
    }
}
