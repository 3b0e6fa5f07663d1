// Stand-in for the WireGuard Android library (not served): only the members the app calls.
// A device stand-in: no packets are tunnelled. Bringing a tunnel up resolves each peer's
// endpoint and counts one handshake per reachable peer (initiation 148 bytes out, response 92
// bytes in, the WireGuard message sizes); while up, a peer re-handshakes every 120 s and sends a
// 32-byte keepalive every PersistentKeepalive seconds, all counted when statistics are read.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class GoBackend {
    private static final long REKEY_AFTER_MS = 120_000L;
    private static final int INITIATION_BYTES = 148;
    private static final int RESPONSE_BYTES = 92;
    private static final int KEEPALIVE_BYTES = 32;

    private static final class PeerState {
        final Peer peer;
        final boolean reachable;
        long rx;
        long tx;
        long lastHandshake;
        long lastKeepalive;

        PeerState(Peer peer, boolean reachable) {
            this.peer = peer;
            this.reachable = reachable;
        }
    }

    private final Context context;
    private Tunnel current;
    private final Map<Key, PeerState> peers = new LinkedHashMap<>();

    public GoBackend(Context context) {
        this.context = context;
    }

    public synchronized Set<String> getRunningTunnelNames() {
        return current == null ? java.util.Collections.<String>emptySet()
                : java.util.Collections.singleton(current.getName());
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return Tunnel.State.of(current == tunnel);
    }

    /**
     * UP needs a config; TOGGLE flips. One tunnel runs at a time: bringing up another takes the
     * current one down first. Returns the new state.
     */
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State now = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) {
            state = now == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        }
        // Asking for UP on the tunnel already up restarts it here and resets its counters; the
        // real backend returns early when tunnel and config are unchanged.
        if (state == now && state == Tunnel.State.DOWN) {
            return now;
        }
        Tunnel previous;
        synchronized (this) {
            previous = current;
            current = null;
            peers.clear();
        }
        if (previous != null) {
            previous.onStateChange(Tunnel.State.DOWN);
        }
        if (state == Tunnel.State.DOWN) {
            return Tunnel.State.DOWN;
        }
        if (config == null) {
            throw new IllegalArgumentException("Config is required to bring up a tunnel");
        }
        Map<Key, PeerState> next = new HashMap<>();
        long nowMs = System.currentTimeMillis();
        for (Peer peer : config.getPeers()) {
            PeerState peerState = new PeerState(peer, resolves(peer.getEndpoint()));
            if (peerState.reachable) {
                handshake(peerState, nowMs);
            }
            next.put(peer.getPublicKey(), peerState);
        }
        synchronized (this) {
            current = tunnel;
            peers.putAll(next);
        }
        tunnel.onStateChange(Tunnel.State.UP);
        return Tunnel.State.UP;
    }

    /** The tunnel's peers as of now; a tunnel that is not up has none. */
    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Map<Key, Statistics.PeerStats> out = new LinkedHashMap<>();
        if (tunnel != null && tunnel == current) {
            long nowMs = System.currentTimeMillis();
            for (Map.Entry<Key, PeerState> entry : peers.entrySet()) {
                PeerState peer = entry.getValue();
                if (peer.reachable) {
                    while (nowMs - peer.lastHandshake >= REKEY_AFTER_MS) {
                        handshake(peer, peer.lastHandshake + REKEY_AFTER_MS);
                    }
                    int keepalive = peer.peer.getPersistentKeepalive();
                    if (keepalive > 0) {
                        long sent = (nowMs - peer.lastKeepalive) / (keepalive * 1000L);
                        peer.tx += sent * KEEPALIVE_BYTES;
                        peer.lastKeepalive += sent * keepalive * 1000L;
                    }
                }
                out.put(entry.getKey(), new Statistics.PeerStats(peer.rx, peer.tx, peer.lastHandshake));
            }
        }
        return new Statistics(out);
    }

    /**
     * A fixed string, unlike the real backend, which reports the wireguard-go version it runs.
     */
    public String getVersion() {
        return "stand-in";
    }

    private static void handshake(PeerState peer, long atMs) {
        peer.tx += INITIATION_BYTES;
        peer.rx += RESPONSE_BYTES;
        peer.lastHandshake = atMs;
        peer.lastKeepalive = atMs;
    }

    /** An endpoint "host:port" or "[v6]:port" counts as reachable when its host resolves. */
    private static boolean resolves(String endpoint) {
        if (endpoint == null) {
            return false;
        }
        int colon = endpoint.lastIndexOf(':');
        String host = colon > 0 ? endpoint.substring(0, colon) : endpoint;
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        try {
            InetAddress.getByName(host);
            return true;
        } catch (java.io.IOException | SecurityException e) {
            return false;
        }
    }
}
