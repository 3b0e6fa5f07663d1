// Stand-in for the WireGuard Android library (not served): only the members the app calls.
// Shaped as the app reads it (VpnMonitorCoroutine): stats.peers[key].lastHandshake / rx / tx.
package com.wireguard.android.backend;

import com.wireguard.crypto.Key;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A snapshot of one tunnel's peers: bytes received and sent, last handshake (epoch ms, 0 = none). */
public final class Statistics {

    public static final class PeerStats {
        public final long rx;
        public final long tx;
        public final long lastHandshake;

        public PeerStats(long rx, long tx, long lastHandshake) {
            this.rx = rx;
            this.tx = tx;
            this.lastHandshake = lastHandshake;
        }
    }

    private final Map<Key, PeerStats> peers;

    Statistics(Map<Key, PeerStats> peers) {
        this.peers = Collections.unmodifiableMap(new LinkedHashMap<>(peers));
    }

    public Map<Key, PeerStats> getPeers() {
        return peers;
    }

    public PeerStats peer(Key key) {
        return peers.get(key);
    }

    public long totalRx() {
        long sum = 0;
        for (PeerStats stats : peers.values()) sum += stats.rx;
        return sum;
    }

    public long totalTx() {
        long sum = 0;
        for (PeerStats stats : peers.values()) sum += stats.tx;
        return sum;
    }
}
