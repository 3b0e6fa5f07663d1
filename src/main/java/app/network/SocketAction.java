/*
 * One function object whose kind picks the action invoke runs on its bound receiver: a DNS lookup,
 * protecting a datagram or stream socket through the VPN service, binding a socket to the
 * selector's best network, shutting the service down for a given tunnel, or forwarding an error.
 * Each kind expects a particular receiver and argument type, and a mismatch fails with a
 * ClassCastException.
 */
package app.network;

import android.net.Network;

import app.vpn.ImmutableSetBuilder;

import connection.ConnectionInfo;

import kotlin.jvm.functions.Function1;

import okhttp3.Dns;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import tv.fenreren.easyvpn.vpn.EasyVpnService;

import kotlin.Unit;

public final class SocketAction extends FunctionReferenceImpl implements Function1 {

    public final int kind;

    public SocketAction(int arity, Object receiver, Class owner, String name, String signature, int flags, int syntheticFlags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        // The reference metadata goes to the superclass; kind alone selects the branch in invoke.
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                Intrinsics.checkNotNullParameter(str, "p0");
                try {
                    return ((Dns) this.receiver).lookup(str);
                } catch (IOException e) {
                    // The UnknownHostException escapes as it does from the Kotlin function reference.
                    throw sneakyThrow(e);
                }
            case 1:
                DatagramSocket datagramSocket = (DatagramSocket) obj;
                return Boolean.valueOf(((EasyVpnService) this.receiver).protect(datagramSocket));
            case 2:
                Socket socket = (Socket) obj;
                return Boolean.valueOf(((EasyVpnService) this.receiver).protect(socket));
            case 3:
                Socket socket2 = (Socket) obj;
                Intrinsics.checkNotNullParameter(socket2, "p0");
                NetworkSelector networkSelector = (NetworkSelector) this.receiver;
                networkSelector.getClass();
                Network findBestNetwork = networkSelector.findBestNetwork();
                // When no network qualifies, the socket is left unbound and the call still returns
                // Unit.
                if (findBestNetwork != null) {
                    try {
                        // A bind failure propagates as the original IOException.
                        findBestNetwork.bindSocket(socket2);
                    } catch (IOException e) {
                        throw sneakyThrow(e);
                    }
                }
                return Unit.INSTANCE;
            case 4:
                ImmutableSetBuilder immutableSetBuilder = (ImmutableSetBuilder) obj;
                Intrinsics.checkNotNullParameter(immutableSetBuilder, "p0");
                EasyVpnService easyVpnService = (EasyVpnService) this.receiver;
                // Only the current tunnel triggers shutdown, and not while a stop is already under
                // way, so a stale tunnel or a repeated call does nothing.
                if (easyVpnService.tunnel == immutableSetBuilder && !easyVpnService.stopping) {
                    easyVpnService.shutdown();
                }
                return Unit.INSTANCE;
            default:
                Throwable th = (Throwable) obj;
                ((ConnectionInfo) this.receiver).onError(th);
                return Unit.INSTANCE;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown as it is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
