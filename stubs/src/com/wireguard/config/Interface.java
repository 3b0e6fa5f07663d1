// Stand-in for the WireGuard Android library (not served): only the members the app calls.
package com.wireguard.config;

import com.wireguard.crypto.Key;

import java.util.Collections;
import java.util.List;

/** The [Interface] section: private key, addresses ("10.8.0.2/32"), DNS servers and MTU (0 = default). */
public final class Interface {
    private final Key privateKey;
    private final List<String> addresses;
    private final List<String> dnsServers;
    private final int mtu;

    Interface(Key privateKey, List<String> addresses, List<String> dnsServers, int mtu) {
        this.privateKey = privateKey;
        this.addresses = Collections.unmodifiableList(addresses);
        this.dnsServers = Collections.unmodifiableList(dnsServers);
        this.mtu = mtu;
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public List<String> getDnsServers() {
        return dnsServers;
    }

    /**
     * This stub uses 0 when no MTU is set. The library returns an Optional instead.
     */
    public int getMtu() {
        return mtu;
    }
}
