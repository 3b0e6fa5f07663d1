package app.vpn;

import java.net.DatagramSocket;
import java.net.InetAddress;

import kotlinx.coroutines.CoroutineScope;

/**
 * One SOCKS5 UDP association: relays datagrams between the client (at clientAddress; any port
 * when anyClientPort) and their targets, using ProtocolCodec and FragmentBuffer. serve() blocks
 * until the association ends; close() ends it.
 */
public final class UdpRelay {
    public final SocksServer server;
    public final DatagramSocket socket;
    public final InetAddress clientAddress;
    public final CoroutineScope scope;
    public final boolean anyClientPort;

    public UdpRelay(SocksServer server, DatagramSocket socket, InetAddress clientAddress, CoroutineScope scope, boolean anyClientPort) {
        this.server = server;
        this.socket = socket;
        this.clientAddress = clientAddress;
        this.scope = scope;
        this.anyClientPort = anyClientPort;
    }

    public final void serve() {
        throw new UnsupportedOperationException("not yet: VPN: EasyVpnService, tunnel, local SOCKS server, monitors");
    }

    public final void close() {
        throw new UnsupportedOperationException("not yet: VPN: EasyVpnService, tunnel, local SOCKS server, monitors");
    }
}
