package app.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import kotlin.jvm.functions.Function1;

/**
 * Makes plain sockets and hands each new one to onSocket before it connects. Example: with
 * SocketAction kind 3 (a NetworkSelector receiver) the VPN API client's sockets are bound to the
 * best non-VPN network, so its calls do not go through the tunnel.
 */
public final class BoundSocketFactory extends SocketFactory {
    public final Function1 onSocket;

    public BoundSocketFactory(Function1 onSocket) {
        this.onSocket = onSocket;
    }

    @Override
    public final Socket createSocket() {
        Socket socket = new Socket();
        // The hook runs before bind or connect, so a network binding covers the whole connection.
        this.onSocket.invoke(socket);
        return socket;
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        return connect(new InetSocketAddress(host, port), null);
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        return connect(new InetSocketAddress(host, port), null);
    }

    @Override
    public final Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        return connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
    }

    private Socket connect(InetSocketAddress remote, InetSocketAddress local) throws IOException {
        // Goes through createSocket() so every overload passes the socket through the hook.
        Socket socket = createSocket();
        if (local != null) {
            // A null local address leaves the local address and port to the system.
            socket.bind(local);
        }
        // No timeout is given, so this waits until the connection succeeds or the system fails it.
        socket.connect(remote);
        return socket;
    }
}
