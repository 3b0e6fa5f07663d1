package app.vpn;

import j$.util.concurrent.ConcurrentHashMap;

import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import kotlin.jvm.functions.Function2;

import tv.fenreren.android.livetv.FocusHelper;
import u8.b1_2;

/**
 * Coroutine body that serves one SOCKS5 UDP association, tying the relay's lifetime to the TCP
 * control socket it came from.
 */
public final class ClientSessionCoroutine extends e8.i_2 implements Function2 {
    public Object scope;
    public final SocksServer server;
    public final DatagramSocket udpSocket;
    public final Socket tcpSocket;
    public final boolean relayFlag;
    public final InputStream inputStream;

    public ClientSessionCoroutine(SocksServer server, DatagramSocket udpSocket, Socket tcpSocket, boolean relayFlag, InputStream inputStream, c8.d_2 completion) {
        super(2, completion);
        this.server = server;
        this.udpSocket = udpSocket;
        this.tcpSocket = tcpSocket;
        this.relayFlag = relayFlag;
        this.inputStream = inputStream;
    }

    @Override
    public final Object h(Object scopeArg, Object completionArg) {
        u8.t_2 coroutineScope = (u8.t_2) scopeArg;
        ClientSessionCoroutine coroutine = (ClientSessionCoroutine) j((c8.d_2) completionArg, coroutineScope);
        y7.k_2 unit = y7.k_2.a;
        coroutine.m(unit);
        return unit;
    }

    @Override
    public final c8.d_2 j(c8.d_2 completion, Object scope) {
        // Each invocation gets a fresh instance carrying the same sockets and stream, with the
        // scope stored for use in m.
        ClientSessionCoroutine coroutine = new ClientSessionCoroutine(this.server, this.udpSocket, this.tcpSocket, this.relayFlag, this.inputStream, completion);
        coroutine.scope = scope;
        return coroutine;
    }

    @Override
    public final Object m(Object result) {
        u8.t_2 coroutineScope = (u8.t_2) this.scope;
        FocusHelper.throwOnFailure(result);
        Socket socket = this.tcpSocket;
        InetAddress inetAddress = socket.getInetAddress();
        m8.h_2.d("getInetAddress(...)", inetAddress);
        // The relay is bound to the client's TCP peer address, taken from the control socket.
        UdpRelay udpRelay = new UdpRelay(this.server, this.udpSocket, inetAddress, coroutineScope, this.relayFlag);
        ConcurrentHashMap.KeySetView keysetview = this.server.udpAssociations;
        // Registered before serving so the server can see and reach every live association;
        // removed again in the finally block.
        keysetview.add(udpRelay);
        // Two helper jobs run alongside serve() in the same scope; both are cancelled once serve()
        // returns or throws.
        b1_2 job = u8.w.o(coroutineScope, new ra.a_2(udpRelay, this.inputStream, null, 4), 3);
        b1_2 job2 = u8.w.o(coroutineScope, new o6.f0_2(udpRelay, null, 2), 3);
        try {
            udpRelay.serve();
        } finally {
            // Cleanup order: unregister, close the relay, close the TCP socket, then cancel the
            // helpers. A failure closing the socket is swallowed so the job cancellations still
            // run.
            keysetview.remove(udpRelay);
            udpRelay.close();
            try {
                socket.close();
            } catch (Throwable error) {
                FocusHelper.createFailure(error);
            }
            job.b(null);
            job2.b(null);
        }
        return y7.k_2.a;
    }
}
