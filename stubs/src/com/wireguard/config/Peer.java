// Stand-in for the WireGuard Android library (not served): only the members the app calls.
package com.wireguard.config;

import com.wireguard.crypto.Key;

import java.util.Collections;
import java.util.List;

/** One [Peer] section: its public key, endpoint ("host:port"), allowed IPs and keepalive (s, 0 = off). */
public final class Peer {
    private final Key publicKey;
    private final String endpoint;
    private final List<String> allowedIps;
    private final int persistentKeepalive;

    Peer(Key publicKey, String endpoint, List<String> allowedIps, int persistentKeepalive) {
        this.publicKey = publicKey;
        this.endpoint = endpoint;
        this.allowedIps = Collections.unmodifiableList(allowedIps);
        this.persistentKeepalive = persistentKeepalive;
    }

    public Key getPublicKey() {
        return publicKey;
    }

    /** Null when the peer has no endpoint. */
    public String getEndpoint() {
        // The library returns an Optional endpoint. This stub gives the raw "host:port" text or
        // null.
        return endpoint;
    }

    public List<String> getAllowedIps() {
        return allowedIps;
    }

    public int getPersistentKeepalive() {
        return persistentKeepalive;
    }
}
