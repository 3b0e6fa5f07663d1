package app.vpn;

import java.io.DataInputStream;
import java.net.Socket;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body (suspend CoroutineScope.() -> Unit) of one SOCKS5 CONNECT: copies bytes both
 * ways between the client and the target until either side closes, adding them to the server's
 * uploadBytes/downloadBytes.
 */
public final class SearchRetryTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final SocksServer server;
    public final DataInputStream clientIn;
    public final Socket target;
    public final Socket client;

    public SearchRetryTask(SocksServer server, DataInputStream clientIn, Socket target, Socket client) {
        this(server, clientIn, target, client, null);
    }

    public SearchRetryTask(SocksServer server, DataInputStream clientIn, Socket target, Socket client, Continuation completion) {
        super(2, completion);
        this.server = server;
        this.clientIn = clientIn;
        this.target = target;
        this.client = client;
    }

    @Override
    public final Object invoke(Object scopeArg, Object completionArg) {
        SearchRetryTask task = (SearchRetryTask) create((CoroutineScope) scopeArg, (Continuation) completionArg);
        return task.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        SearchRetryTask task = new SearchRetryTask(this.server, this.clientIn, this.target, this.client, completion);
        task.scope = scope;
        return task;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        throw new UnsupportedOperationException("not yet: VPN: EasyVpnService, tunnel, local SOCKS server, monitors");
    }
}
