/*
 * A Runnable for LiveTlsProxyServer's pool whose type picks its job. Type 0 watches the client and
 * closes both sockets once a read returns or fails; any other type copies client bytes to the
 * upstream TLS socket.
 */
package app.proxy;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public final class ProxyRelayTask implements Runnable {
    public final int type;
    public final Socket clientSocket;
    public final SSLSocket serverSocket;

    public ProxyRelayTask(Socket socket, SSLSocket socket2, int i) {
        this.type = i;
        this.clientSocket = socket;
        this.serverSocket = socket2;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                Socket socket = this.clientSocket;
                SSLSocket socket2 = this.serverSocket;
                try {
                    // Blocks until the client sends a byte, reaches end of stream or fails; each
                    // outcome ends the exchange by closing both sockets.
                    socket.getInputStream().read();
                } catch (IOException | RuntimeException e) {
                    // Ignore
                } finally {
                    LiveTlsProxyServer.closeQuietly(socket);
                    LiveTlsProxyServer.closeQuietly(socket2);
                }
                break;
            default:
                LiveTlsProxyServer.pipe(this.clientSocket, this.serverSocket);
                break;
        }
    }
}
