/*
 * Runs one of two jobs for a VodRelay, chosen by action. Action 0 evicts the idle connections in
 * the relay client's connection pool; any other value runs the accept loop. The loop gives each
 * accepted socket a five-second read timeout, tracks it in openSockets and hands it to the worker
 * pool. A rejected hand-off untracks the socket and closes it.
 */
package app.proxy;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;

public final class ProxyServerTask implements Runnable {
    public final int action;
    public final VodRelay owner;

    public ProxyServerTask(VodRelay owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override public void run() {
        switch (action) {
            case 0:
                owner.client.connectionPool().evictAll();
                break;
            default:
                // Accept loop: each connection is handed to the worker pool until the relay closes
                VodRelay serverState = owner;
                while (!serverState.closed) {
                    try {
                        // accept blocks; an IOException, e.g. from a closed server socket, is
                        // swallowed and the closed flag checked again.
                        Socket socket = serverState.serverSocket.accept();
                        socket.setSoTimeout(5000);
                        // Tracked before execute, so the socket is already registered when a
                        // worker starts.
                        serverState.openSockets.add(socket);
                        try {
                            serverState.workers.execute(new ProxyTask2(4, serverState, socket));
                        } catch (RejectedExecutionException rejected) {
                            serverState.openSockets.remove(socket);
                            // An IOException from close falls through to the outer catch and the
                            // loop continues.
                            socket.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
                break;
        }
    }
}
