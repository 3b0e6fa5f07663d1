/*
 * Runs one SOCKS UDP association: it builds a UdpRelay tied to the client's TCP peer address, adds
 * it to the server's udpAssociations set, launches two helper coroutines in the same scope and
 * then runs the relay's serve loop. Once serve returns or throws, the relay is unregistered and
 * closed, the TCP socket is closed and both helpers are cancelled.
 */
package app.vpn;

import java.util.concurrent.ConcurrentHashMap;

import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import kotlinx.coroutines.Job;

public final class ClientSessionCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final SocksServer server;
    public final DatagramSocket udpSocket;
    public final Socket tcpSocket;
    public final boolean relayFlag;
    public final InputStream inputStream;

    public ClientSessionCoroutine(SocksServer server, DatagramSocket udpSocket, Socket tcpSocket, boolean relayFlag, InputStream inputStream, Continuation completion) {
        super(2, completion);
        this.server = server;
        this.udpSocket = udpSocket;
        this.tcpSocket = tcpSocket;
        this.relayFlag = relayFlag;
        this.inputStream = inputStream;
    }

    @Override
    public final Object invoke(Object scopeArg, Object completionArg) {
        CoroutineScope coroutineScope = (CoroutineScope) scopeArg;
        // Each start gets a fresh instance through create, carrying the same sockets, stream and
        // flag plus the new scope; the return value of invokeSuspend is dropped.
        ClientSessionCoroutine coroutine = (ClientSessionCoroutine) create(coroutineScope, (Continuation) completionArg);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        ClientSessionCoroutine coroutine = new ClientSessionCoroutine(this.server, this.udpSocket, this.tcpSocket, this.relayFlag, this.inputStream, completion);
        coroutine.scope = scope;
        return coroutine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        ResultKt.throwOnFailure(result);
        Socket socket = this.tcpSocket;
        InetAddress inetAddress = socket.getInetAddress();
        // getInetAddress returns null for an unconnected socket, so this check would throw before
        // anything is registered.
        Intrinsics.checkNotNullExpressionValue(inetAddress, "getInetAddress(...)");
        UdpRelay udpRelay = new UdpRelay(this.server, this.udpSocket, inetAddress, coroutineScope, this.relayFlag);
        ConcurrentHashMap.KeySetView keysetview = this.server.udpAssociations;
        keysetview.add(udpRelay);
        Job job = BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ra.a_2(udpRelay, this.inputStream, null, 4));
        Job job2 = BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new o6.f0_2(udpRelay, null, 2));
        try {
            // serve is an ordinary call, so this coroutine holds its thread until the relay stops.
            udpRelay.serve();
        } finally {
            keysetview.remove(udpRelay);
            udpRelay.close();
            try {
                socket.close();
            } catch (Throwable error) {
                // The close failure is wrapped in a result that is discarded, so it is swallowed
                // and the jobs are still cancelled.
                ResultKt.createFailure(error);
            }
            // Both jobs are children of this coroutine, which cannot complete while they run, so
            // they are cancelled explicitly.
            job.cancel((CancellationException) null);
            job2.cancel((CancellationException) null);
        }
        return Unit.INSTANCE;
    }
}
