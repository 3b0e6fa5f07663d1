package app.vpn;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.CoroutineScope;

/**
 * One SOCKS5 UDP association: relays datagrams between the client (at clientAddress; any port
 * when anyClientPort, else the port of its first datagram) and their targets, using ProtocolCodec
 * and FragmentBuffer. A client datagram is a SOCKS5 UDP datagram, or one piece ("SSUF") of one
 * larger than 1200 bytes; replies go back the same way, split when over 1200 bytes. The targets
 * are reached through a socket protected from the VPN. serve() blocks until the association ends;
 * close() ends it.
 */
public final class UdpRelay {
    /** An association with no datagram either way for this long ends (relayReplies). */
    public static final long IDLE_TIMEOUT_MS = 120_000L;

    public final SocksServer server;
    public final DatagramSocket socket;
    public final InetAddress clientAddress;
    public final CoroutineScope scope;
    public final boolean anyClientPort;
    public final DatagramSocket outbound;
    /**
     * Used only from serve() through reassemble(), so it is not synchronized.
     */
    public final Map<Long, FragmentBuffer> pending = new HashMap<>();
    public volatile int clientPort;
    public volatile long lastActivity = System.currentTimeMillis();
    public volatile boolean closed;
    /**
     * Used only by relayReplies(); runs from 1 to 0xFFFFFFFF and then wraps to 1.
     */
    private long nextMessageId = 1L;

    public UdpRelay(SocksServer server, DatagramSocket socket, InetAddress clientAddress, CoroutineScope scope, boolean anyClientPort) {
        this.server = server;
        this.socket = socket;
        this.clientAddress = clientAddress;
        this.scope = scope;
        this.anyClientPort = anyClientPort;
        DatagramSocket out;
        try {
            out = new DatagramSocket();
        } catch (IOException e) {
            throw new IllegalStateException("No UDP socket for the association", e);
        }
        // Anything but Boolean.TRUE counts as failure. The socket is closed and the association is
        // never created, so target traffic cannot go through the tunnel.
        if (!Boolean.TRUE.equals(server.getDispatcher().invoke(out))) {
            out.close();
            throw new IllegalStateException("UDP socket could not be protected from the VPN");
        }
        this.outbound = out;
    }

    /** Client side: reads the client's datagrams and sends their payloads on to the targets. */
    public final void serve() {
        byte[] buffer = new byte[65535];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!closed) {
            try {
                // receive shrinks the packet length to the last datagram, so it is reset before
                // each read.
                packet.setLength(buffer.length);
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            // Datagrams from any other host are dropped silently.
            if (!packet.getAddress().equals(clientAddress)) {
                continue;
            }
            // 0 means no client datagram seen yet. The first one fixes the port that replies are
            // sent to.
            if (clientPort == 0) {
                clientPort = packet.getPort();
            } else if (!anyClientPort && packet.getPort() != clientPort) {
                continue;
            }
            // With anyClientPort, replies follow the port of the client's latest datagram.
            clientPort = packet.getPort();
            // A piece starts with the bytes 'S','S','U','F'; anything else is taken as a whole
            // SOCKS5 UDP datagram. It is copied because the buffer is reused by the next receive.
            byte[] message = packet.getLength() >= 4 && buffer[0] == 'S' && buffer[1] == 'S' && buffer[2] == 'U' && buffer[3] == 'F'
                    ? reassemble(ProtocolCodec.parseRelayFragment(buffer, 0, packet.getLength()))
                    : java.util.Arrays.copyOf(buffer, packet.getLength());
            // null means a message still missing pieces or a malformed datagram; either is
            // skipped.
            Socks5UdpDatagram datagram = message == null ? null : ProtocolCodec.parseSocks5UdpDatagram(message, 0, message.length);
            if (datagram == null) {
                continue;
            }
            try {
                outbound.send(new DatagramPacket(datagram.payload, datagram.payload.length, datagram.address, datagram.port));
                // Only the payload is counted, not the SOCKS5 header.
                server.getUploadBytes().addAndGet(datagram.payload.length);
                // Only a successful send counts as activity; a failed send drops that datagram and
                // the loop goes on.
                lastActivity = System.currentTimeMillis();
            } catch (IOException ignored) {
            }
        }
    }

    /** Adds one piece; returns the whole message once its last piece is in, else null. */
    final byte[] reassemble(RelayFragment fragment) {
        if (fragment == null) {
            return null;
        }
        FragmentBuffer buffer = pending.get(fragment.messageId);
        // A new message id, or one whose piece count or total length differs, starts over and
        // drops any pieces held under that id.
        if (buffer == null || buffer.fragmentCount != fragment.fragmentCount || buffer.totalLength != fragment.totalLength) {
            // At most 64 messages are in progress. When full, all of them are dropped rather than
            // one being evicted.
            if (pending.size() >= 64) {
                pending.clear();
            }
            buffer = new FragmentBuffer(fragment.messageId, fragment.fragmentCount, fragment.totalLength);
            pending.put(fragment.messageId, buffer);
        }
        // A repeated piece is ignored, so receivedCount counts distinct indices only.
        if (buffer.fragments[fragment.fragmentIndex] == null) {
            buffer.fragments[fragment.fragmentIndex] = fragment.payload;
            buffer.receivedCount++;
        }
        if (buffer.receivedCount < buffer.fragmentCount) {
            return null;
        }
        pending.remove(fragment.messageId);
        byte[] message = new byte[buffer.totalLength];
        // Pieces are joined in index order into totalLength bytes, e.g. pieces of 1200, 1200 and
        // 300 bytes with total 2700.
        for (int i = 0, at = 0; i < buffer.fragmentCount; at += buffer.fragments[i].length, i++) {
            System.arraycopy(buffer.fragments[i], 0, message, at, buffer.fragments[i].length);
        }
        return message;
    }

    /**
     * Target side (o6.f0_2 kind 2): wraps each reply in a SOCKS5 UDP header for the client,
     * split into pieces when over 1200 bytes; ends the association once idle for IDLE_TIMEOUT_MS.
     */
    public final void relayReplies() throws IOException {
        // Leaves 22 bytes for the SOCKS5 header put in front: 4 fixed bytes, a 16-byte IPv6
        // address and a 2-byte port. The wrapped reply then fits 65535.
        byte[] buffer = new byte[65535 - 22];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // A one-second timeout lets the loop check closed and the idle time at least once a
        // second.
        outbound.setSoTimeout(1000);
        while (!closed) {
            try {
                packet.setLength(buffer.length);
                outbound.receive(packet);
            } catch (SocketTimeoutException e) {
                // Idle time counts from the last datagram in either direction. close() also ends
                // serve() by closing its socket.
                if (System.currentTimeMillis() - lastActivity > IDLE_TIMEOUT_MS) {
                    close();
                }
                continue;
            } catch (IOException e) {
                return;
            }
            lastActivity = System.currentTimeMillis();
            int port = clientPort;
            // No client port is known yet, so there is nowhere to send; the reply is dropped.
            if (port == 0) {
                continue;
            }
            byte[] reply = ProtocolCodec.buildSocks5UdpDatagram(packet.getAddress(), packet.getPort(), buffer, 0, packet.getLength());
            List pieces = ProtocolCodec.splitRelayMessage(nextMessageId, reply);
            nextMessageId = nextMessageId == 0xFFFFFFFFL ? 1L : nextMessageId + 1;
            for (Object piece : pieces) {
                byte[] bytes = (byte[]) piece;
                socket.send(new DatagramPacket(bytes, bytes.length, clientAddress, port));
            }
            // The target's payload is counted, not the header or the piece framing.
            server.getDownloadBytes().addAndGet(packet.getLength());
        }
    }

    public final void close() {
        // Closing both sockets unblocks the receive calls in serve() and relayReplies(), which
        // then return. Calling close twice does no harm.
        closed = true;
        socket.close();
        outbound.close();
    }
}
