package app.vpn;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

/**
 * Coroutine body (suspend CoroutineScope.() -> Unit) of one SOCKS5 CONNECT: copies bytes both
 * ways between the client and the target until either side closes, adding them to the server's
 * uploadBytes/downloadBytes.
 */
public final class SocksRelayTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final SocksServer server;
    public final DataInputStream clientIn;
    public final Socket target;
    public final Socket client;

    public SocksRelayTask(SocksServer server, DataInputStream clientIn, Socket target, Socket client) {
        this(server, clientIn, target, client, null);
    }

    public SocksRelayTask(SocksServer server, DataInputStream clientIn, Socket target, Socket client, Continuation completion) {
        super(2, completion);
        this.server = server;
        this.clientIn = clientIn;
        this.target = target;
        this.client = client;
    }

    @Override
    public final Object invoke(Object scopeArg, Object completionArg) {
        // The receiver acts as a template. Each call builds a fresh instance bound to the given
        // scope and continuation, and runs that one.
        SocksRelayTask task = (SocksRelayTask) create((CoroutineScope) scopeArg, (Continuation) completionArg);
        return task.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        SocksRelayTask task = new SocksRelayTask(this.server, this.clientIn, this.target, this.client, completion);
        task.scope = scope;
        return task;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure.
        kotlin.ResultKt.throwOnFailure(result);
        // Target to client runs as a child coroutine; client to target runs here. Each direction
        // half-closes the other side at its end, and coroutineScope waits for both.
        BuildersKt.launch((CoroutineScope) this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (Function2<CoroutineScope, Continuation<? super Unit>, Object>) (childScope, completion) -> {
                    try {
                        copy(this.target.getInputStream(), this.client.getOutputStream(), this.server.getDownloadBytes());
                        // Half-close: the client sees end of stream, while its own sending half
                        // stays open so the upload copy can finish.
                        this.client.shutdownOutput();
                    } catch (IOException e) {
                        try {
                            // A download error closes the whole client socket, which also makes
                            // the upload copy's blocked read on clientIn fail and end.
                            this.client.close();
                        } catch (IOException ignored) {
                        }
                    }
                    return Unit.INSTANCE;
                });
        try {
            // clientIn is the stream the handshake was read from, so relaying goes on from where
            // the handshake stopped.
            copy(this.clientIn, this.target.getOutputStream(), this.server.getUploadBytes());
            // Tells the target the client is done, while the target can still answer through the
            // child coroutine.
            this.target.shutdownOutput();
        } catch (IOException ignored) {
        }
        return Unit.INSTANCE;
    }

    /** Copies until end of stream, adding each chunk to counter. */
    static void copy(InputStream in, OutputStream out, AtomicLong counter) throws IOException {
        // Copies in 16 KiB chunks. Each chunk is flushed at once so small interactive exchanges
        // are not held back.
        byte[] buffer = new byte[16384];
        for (int read; (read = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, read);
            out.flush();
            // The count is added only after the write, so bytes that failed to go out are not
            // counted.
            counter.addAndGet(read);
        }
    }
}
