package app.dispatch;

import android.util.Log;
import android.view.View;

import com.google.firebase.crashlytics.internal.metadata.UserMetadata;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;

import app.proxy.LiveTlsProxyServer;
import app.proxy.ProxyTask2;

/**
 * One of several small deferred steps; kind picks the step and target is its object:
 * <ul>
 * <li>0: focus the given view again after layout (the announcement's continue button);</li>
 * <li>1: re-lay out the announcement dialog of a ConfigChangeListener's manager;</li>
 * <li>12: the accept loop of a LiveTlsProxyServer: each client takes one of the 24 connection
 * permits, joins activeSockets and is served by ProxyTask2 kind 1, which gives the permit back; the
 * loop ends when the server socket is closed;</li>
 * <li>14: the PlaybackController's main-thread step after a load on the dedicated route was
 * cancelled;</li>
 * <li>23: write Crashlytics user metadata that changed (serializeUserDataIfNeeded);</li>
 * <li>20: a task queued by TaskRunnable2 kind 20 (the queue runs it as a plain Runnable).</li>
 * </ul>
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((View) target).requestFocus();
                return;
            case 1:
                ((ConfigChangeListener) target).owner.layoutDialog();
                return;
            case 12:
                acceptLoop((LiveTlsProxyServer) target);
                return;
            case 14: {
                // The cancelled load's sticky upstream session ends with its engine; the next
                // load creates a fresh one.
                app.proxy.PlaybackController controller = (app.proxy.PlaybackController) target;
                // By the time this runs on the main thread, the controller may have been released
                // or a new load started. The engine is stopped only while neither has happened.
                if (!controller.released && controller.loadCancelled && controller.engine != null) {
                    controller.engine.stop();
                }
                return;
            }
            case 23:
                ((UserMetadata) target).serializeUserDataIfNeeded();
                return;
            case 20:
                ((Runnable) target).run();
                return;
            default:
                return;
        }
    }

    private static void acceptLoop(LiveTlsProxyServer server) {
        // Closing the server socket makes accept throw. The loop then continues, sees the socket
        // is closed and ends.
        while (!server.serverSocket.isClosed()) {
            Socket socket;
            try {
                // The permit is taken before accepting, so when all 24 are in use the loop waits
                // here instead of accepting more clients.
                server.connectionLimit.acquire();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop ends without accepting.
                Thread.currentThread().interrupt();
                return;
            }
            try {
                socket = server.serverSocket.accept();
            } catch (IOException | RuntimeException e) {
                // No socket was accepted, so the permit goes back. A failure caused by closing the
                // socket is expected and is not logged.
                server.connectionLimit.release();
                if (!server.serverSocket.isClosed()) {
                    Log.w("LiveTlsProxy", "Accept failed: " + e.getClass().getSimpleName());
                }
                continue;
            }
            // The socket is tracked before hand-off, so it is already in activeSockets when its
            // task starts.
            server.activeSockets.add(socket);
            try {
                server.executor.execute(new ProxyTask2(1, server, socket));
            } catch (RejectedExecutionException e) {
                server.activeSockets.remove(socket);
                LiveTlsProxyServer.closeQuietly(socket);
                server.connectionLimit.release();
                return;
            }
        }
    }
}
