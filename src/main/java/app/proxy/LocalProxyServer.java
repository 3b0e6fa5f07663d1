package app.proxy;

import app.events.EngineCallback;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loopback HTTP proxy engine (also called ProxyEngine) that forwards WebView, native-player
 * and download traffic to the VodSession's current upstream and reports failures to its
 * RouteBinding handlers. One engine is active at a time (active, guarded by the class lock);
 * close() is stop(). Example: the WebView's proxy override points at
 * "http://127.0.0.1:" + serverSocket.getLocalPort().
 */
public final class LocalProxyServer implements AutoCloseable {
    /** The single active engine; swapped under the class lock (PlaybackController.createEngine). */
    public static LocalProxyServer active;

    public final boolean nativeMode;
    public ServerSocket serverSocket;
    public final ConcurrentHashMap openSockets = new ConcurrentHashMap<>();
    public volatile VodSession session;
    public volatile VodSession fallbackSession;
    public volatile RouteBinding routeState;
    public volatile boolean failedOver;
    public volatile RouteBinding failureHandler;
    public volatile RouteBinding fallbackHandler;
    /**
     * The names VodPlayerPane clears before stop(); probably failureHandler and fallbackHandler
     * under other names (MISSING-CLASSES 1.3).
     */
    public volatile RouteBinding requestListener;
    public volatile RouteBinding stateListener;
    public volatile EngineCallback callback;

    public LocalProxyServer(boolean nativeMode) {
        this.nativeMode = nativeMode;
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    /** The active engine (SetSourceTask reads its port). */
    public static LocalProxyServer getInstance() {
        synchronized (LocalProxyServer.class) {
            return active;
        }
    }

    /** Copies one socket's input to the other's output until either side closes. */
    public static void pipe(Socket from, Socket to) {
        LocalProxyServer2.pipe(from, to);
    }

    /** Serves one accepted client connection (ProxyTask2 kind 5). */
    public final void serve(Socket socket) throws Exception {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    public final void reportRequest(String host, int routeSwitches, String stage, int status, Throwable cause, boolean headersSent, int retries, boolean willRetry) {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    public final void markFailed(int routeSwitches, String host, boolean stalled) {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    public final void reportHttpError(int routeSwitches, int status, String host) {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    public final void stop() {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    /** The name DownloadRoute uses for stop(). */
    @Override
    public final void close() {
        stop();
    }
}
