package ra;

import app.vpn.UdpRelay;

import java.io.InputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body picked by kind. Kind 4: watches the SOCKS5 control connection of a UDP
 * association and ends the association (UdpRelay.close()) when that stream reaches its end, as
 * RFC 1928 requires (ClientSessionCoroutine).
 */
public final class a_2 extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final UdpRelay relay;
    public final InputStream control;
    public final int kind;

    public a_2(UdpRelay relay, InputStream control, Continuation completion, int kind) {
        super(2, completion);
        this.relay = relay;
        this.control = control;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object scopeArg, Object completionArg) {
        // Each invocation builds a fresh copy through create, so each run has its own coroutine
        // instance bound to its scope.
        a_2 task = (a_2) create((CoroutineScope) scopeArg, (Continuation) completionArg);
        return task.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        // The copy keeps relay, control and kind. Only the completion and the scope are new.
        a_2 task = new a_2(this.relay, this.control, completion, this.kind);
        task.scope = scope;
        return task;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown before the control stream is read.
        kotlin.ResultKt.throwOnFailure(result);
        // Kind 4: the client sends nothing more on the control connection; its end (or a read
        // failure once the association closed it) ends the association.
        try {
            // Each read blocks. Any bytes received are discarded, and the loop ends only at -1.
            while (this.control.read() >= 0) {
            }
        } catch (java.io.IOException ignored) {
        }
        // Reached both on end of stream and after an IOException, so the association is closed in
        // either case.
        this.relay.close();
        return Unit.INSTANCE;
    }
}
