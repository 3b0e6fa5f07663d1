package app.vpn;

import android.net.VpnService;

import java.io.IOException;
import java.net.Socket;

/**
 * Makes sockets that bypass the VPN: each new socket is protected by the service before use, so
 * SOCKS traffic to the real target does not loop back into the tunnel.
 */
public final class ProtectedSocketFactory {
    public final VpnService service;

    public ProtectedSocketFactory(VpnService service) {
        this.service = service;
    }

    public final Socket createSocket() throws IOException {
        Socket socket = new Socket();
        // The socket is protected before it is connected. One that cannot be protected is closed
        // and never returned, since its traffic would enter the tunnel.
        if (!this.service.protect(socket)) {
            socket.close();
            throw new IOException("Socket could not be protected from the VPN");
        }
        return socket;
    }
}
