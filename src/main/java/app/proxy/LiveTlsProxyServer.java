package app.proxy;

import app.dispatch.NamedThreadFactory;
import app.dispatch.TaskRunnable;
import java.util.concurrent.ConcurrentHashMap;
import okio.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLSocket;

public final class LiveTlsProxyServer implements AutoCloseable {
    /**
     * Weak keys let closed sockets be collected; the synchronized wrapper lets closeQuietly's put
     * act as a once-only marker shared by all instances.
     */
    public static final Map closedSockets = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The full "Basic ..." value a client must send as Proxy-Authorization; its password is a
     * fresh random UUID per instance under user "live".
     */
    public final String authHeader;
    public final Set activeSockets;
    public final ExecutorService executor;
    public final Semaphore connectionLimit;
    public final ServerSocket serverSocket;
    public final UpstreamProxy upstream;

    public LiveTlsProxyServer(UpstreamProxy upstreamProxy) throws IOException {
        String password = UUID.randomUUID().toString();
        this.authHeader = basicAuth(password);
        this.activeSockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // A cached pool makes a new thread whenever none is idle, so each client, pipe and watcher
        // can block on its own thread.
        this.executor = Executors.newCachedThreadPool(new NamedThreadFactory(14));
        this.connectionLimit = new Semaphore(24);
        // Checked before any port is bound, so a missing route leaves no listening socket open.
        if (!VodSocketFactory.routes.containsKey(ProxyCatalogue.keyOf(upstreamProxy))) {
            throw new IOException("No encrypted live proxy route");
        }
        this.upstream = upstreamProxy;
        // Port 0 picks a free ephemeral port, with a backlog of 24, bound to loopback only.
        this.serverSocket = new ServerSocket(0, 24, InetAddress.getByName("127.0.0.1"));
        // Started only after every final field is assigned.
        this.executor.execute(new TaskRunnable(12, this));
    }

    /** Closes the socket once; later calls for the same socket do nothing. */
    public static void closeQuietly(Socket socket) {
        // Locking on the socket makes the mark-then-close step atomic per socket, so two pipes
        // closing the same pair close it once; close errors are swallowed.
        if (socket != null) {
            synchronized (socket) {
                if (closedSockets.put(socket, Boolean.TRUE) != null) {
                    return;
                }
                try {
                    socket.close();
                } catch (IOException | RuntimeException ignored) {}
            }
        }
    }

    /** Reads an HTTP header block up to and including the terminating blank line. */
    public static String readHeader(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // state tracks CR LF CR LF: 1 after CR, 2 after CR LF, 3 after CR LF CR, 4 at the blank
        // line; any other byte resets it to 0.
        int state = 0;
        // Caps the header at 32768 bytes, so a client that never sends a blank line cannot grow
        // the buffer without bound.
        while (byteArrayOutputStream.size() < 32768) {
            // One byte at a time so nothing past the blank line is consumed; body or tunnel bytes
            // stay in the stream for later reads.
            int read = inputStream.read();
            if (read < 0) {
                throw new EOFException();
            }
            byteArrayOutputStream.write(read);
            if (state == 0 && read == 13) {
                state = 1;
            } else if (state == 1 && read == 10) {
                state = 2;
            } else if (state == 2 && read == 13) {
                state = 3;
            } else if (state == 3 && read == 10) {
                state = 4;
            } else {
                state = 0;
            }
            if (state == 4) {
                // ISO-8859-1 maps each byte to one char, so the header round-trips byte for byte
                // when written back in the same charset.
                return byteArrayOutputStream.toString("ISO-8859-1");
            }
        }
        throw new IOException("Proxy header too large");
    }

    /**
     * Copies socket to socket2 until end of stream or any error, then closes both, which also ends
     * the read blocked in the opposite direction.
     */
    public static void pipe(Socket socket, Socket socket2) {
        try {
            byte[] buffer = new byte[32768];
            while (true) {
                int read = socket.getInputStream().read(buffer);
                if (read == -1) {
                    return;
                }
                socket2.getOutputStream().write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
        } finally {
            closeQuietly(socket);
            closeQuietly(socket2);
        }
    }

    @Override
    public final void close() {
        try {
            // Closing the server socket ends further accepts; closing live upstream sockets
            // unblocks their pipes, and shutdownNow interrupts the pool threads.
            this.serverSocket.close();
        } catch (IOException ignored) {}
        for (Socket socket : (Set<Socket>) this.activeSockets) {
            closeQuietly(socket);
        }
        this.executor.shutdownNow();
    }

    public void handleClient(Socket socket) throws IOException {
        // An 8 s read timeout bounds how long a client may take to send its header.
        socket.setSoTimeout(8000);
        String[] split = readHeader(socket.getInputStream()).split("\r\n");
        // The request line must be exactly method, target and version split by single spaces;
        // extra spaces yield more than three parts.
        String[] split2 = split[0].split(" ");
        if (split2.length != 3) {
            throw new IOException("Invalid proxy request");
        }
        // The request line is forwarded verbatim; headers follow, minus the proxy credential and
        // connection headers, which are rewritten below.
        StringBuilder forwarded = new StringBuilder(split[0]).append("\r\n");
        boolean authorized = false;
        for (int i = 1; i < split.length; i++) {
            // 58 is ':'; a line with nothing before its colon, or none at all, is dropped.
            int indexOf = split[i].indexOf(58);
            if (indexOf >= 1) {
                String str = split[i].substring(0, indexOf);
                if (str.equalsIgnoreCase("Proxy-Authorization")) {
                    // The last Proxy-Authorization line wins; its trimmed value must equal
                    // authHeader in full, scheme included.
                    authorized = this.authHeader.equals(split[i].substring(indexOf + 1).trim());
                } else if (!str.equalsIgnoreCase("Connection") && !str.equalsIgnoreCase("Proxy-Connection")) {
                    forwarded.append(split[i]).append("\r\n");
                }
            }
        }
        long bodyLength = 0;
        // An unauthorized client gets a local 407 before the method is checked, and the upstream
        // is never contacted.
        if (!authorized) {
            socket.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"Streambox live\"\r\nX-Streambox-Proxy-Auth: local\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        } else if (!Arrays.asList("GET", "HEAD", "POST", "CONNECT").contains(split2[0])) {
            throw new IOException("Unsupported proxy method");
        } else {
            // A POST needs exactly one Content-Length of 0 to 1048576 and no Transfer-Encoding;
            // e.g. "Content-Length: 2048" streams exactly 2048 more bytes upstream.
            if (split2[0].equals("POST")) {
                boolean lengthSeen = false;
                for (int i2 = 1; i2 < split.length; i2++) {
                    // 18 and 15 are the lengths of the two case-insensitive header-name prefixes.
                    if (split[i2].regionMatches(true, 0, "Transfer-Encoding:", 0, 18)) {
                        throw new IOException("Chunked proxy control request unsupported");
                    } else if (split[i2].regionMatches(true, 0, "Content-Length:", 0, 15)) {
                        if (!lengthSeen) {
                            try {
                                bodyLength = Long.parseLong(split[i2].substring(15).trim());
                                lengthSeen = true;
                            } catch (NumberFormatException e) {
                                throw new IOException("Invalid proxy body length", e);
                            }
                        } else {
                            throw new IOException("Duplicate proxy body length");
                        }
                    }
                }
                if (!lengthSeen || bodyLength < 0 || bodyLength > 1048576) {
                    throw new IOException("Invalid proxy control body size");
                }
            }
            // The client's credential is replaced by the upstream proxy's own Basic credential.
            StringBuilder append = forwarded.append("Proxy-Authorization: ");
            UpstreamProxy upstreamProxy = this.upstream;
            StringBuilder append2 = append.append(basicAuth(upstreamProxy.username, upstreamProxy.password)).append("\r\nConnection: ");
            boolean isConnect = split2[0].equals("CONNECT");
            // Opened only after validation, so rejected requests never reach the upstream.
            SSLSocket upstreamSocket = VodSocketFactory.openTlsSocket(upstreamProxy);
            try {
                // Registered so close() can reach it; the finally block unregisters and closes it
                // on every path.
                this.activeSockets.add(upstreamSocket);
                // CONNECT keeps the upstream connection open for the tunnel; other methods ask for
                // close after one response, so pipe ends at end of stream.
                upstreamSocket.getOutputStream().write(append2.append(isConnect ? "keep-alive" : "close").append("\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                while (bodyLength > 0) {
                    // Reads at most 16384 bytes or what remains, never past the body; e.g. 20000
                    // bytes take one read of up to 16384, then the rest.
                    byte[] buffer = new byte[(int) Math.min(16384, bodyLength)];
                    int read = socket.getInputStream().read(buffer);
                    if (read >= 0) {
                        upstreamSocket.getOutputStream().write(buffer, 0, read);
                        bodyLength -= read;
                    } else {
                        throw new EOFException("Incomplete proxy control request");
                    }
                }
                boolean tunnel = split2[0].equals("CONNECT");
                Executor executor = this.executor;
                if (!tunnel) {
                    // No further client input is expected for a plain request, so its timeout is
                    // lifted and a type 0 watcher owns its input stream.
                    socket.setSoTimeout(0);
                    try {
                        // Closes both sides as soon as the client disconnects.
                        executor.execute(new ProxyRelayTask(socket, upstreamSocket, 0));
                    } catch (RejectedExecutionException e3) {
                        // A rejected task means the pool has shut down; the later close in finally
                        // is a no-op because closeQuietly runs once per socket.
                        closeQuietly(socket);
                        closeQuietly(upstreamSocket);
                        return;
                    }
                }
                // Only the status line and headers are read here; any body follows through pipe.
                String upstreamHeader = readHeader(upstreamSocket.getInputStream());
                // An upstream 407 is not passed through; the client gets a local 407 whose marker
                // header says "upstream" instead of "local".
                if (upstreamHeader.startsWith("HTTP/1.1 407") || upstreamHeader.startsWith("HTTP/1.0 407")) {
                    socket.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"Streambox live\"\r\nX-Streambox-Proxy-Auth: upstream\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    socket.getOutputStream().write(upstreamHeader.getBytes(StandardCharsets.ISO_8859_1));
                    // A plain request counts as established; a CONNECT only on a 200 over HTTP/1.0
                    // or 1.1, with (?s) letting .* span line breaks.
                    boolean established = !tunnel || upstreamHeader.matches("(?s)HTTP/1\\.[01] 200 .*");
                    // Established links get no read timeout since they may idle; a refused CONNECT
                    // keeps 8 s so relaying its error cannot hang.
                    upstreamSocket.setSoTimeout(established ? 0 : 8000);
                    socket.setSoTimeout(established ? 0 : 8000);
                    if (tunnel && established) {
                        try {
                            // Type 1 pipes client to upstream on a pool thread while this thread
                            // pipes upstream to client.
                            executor.execute(new ProxyRelayTask(socket, upstreamSocket, 1));
                        } catch (RejectedExecutionException e4) {
                            closeQuietly(socket);
                            closeQuietly(upstreamSocket);
                            return;
                        }
                    }
                    pipe(upstreamSocket, socket);
                }
            } finally {
                this.activeSockets.remove(upstreamSocket);
                closeQuietly(upstreamSocket);
            }
        }
    }

    /**
     * Builds "Basic " plus base64 of user:password in ISO-8859-1; e.g. user "a", password "b"
     * gives "Basic YTpi".
     */
    private static String basicAuth(String username, String password) {
        Charset charset = StandardCharsets.ISO_8859_1;
        ByteString.Companion companion = ByteString.Companion;
        byte[] bytes = (username + ":" + password).getBytes(charset);
        return "Basic " + ByteString.of(bytes).base64();
    }

    /**
     * Same encoding with the fixed user "live", giving the local credential clients must present.
     */
    private static String basicAuth(String password) {
        Charset charset = StandardCharsets.ISO_8859_1;
        ByteString.Companion companion = ByteString.Companion;
        byte[] bytes = ("live:" + password).getBytes(charset);
        return "Basic " + ByteString.of(bytes).base64();
    }
}
