/*
 * Immutable tunnel configuration built from five strings: private key, interface address, peer
 * public key, peer endpoint and peer allowed IPs. excludedApps is always the empty set, and
 * toString reports dns as empty and keepaliveSeconds as 25 although neither is a field, so those
 * values cannot differ between instances.
 */
package app.vpn;

import java.util.Set;

import kotlin.collections.EmptySet;
import kotlin.jvm.internal.Intrinsics;

public final class TunnelConfig {
    public final String privateKey;
    public final String address;
    public final String peerPublicKey;
    public final String peerEndpoint;
    public final String peerAllowedIps;
    public final Set excludedApps;

    public TunnelConfig(String privateKey, String address, String peerPublicKey, String peerEndpoint, String peerAllowedIps) {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(peerPublicKey, "peerPublicKey");
        Intrinsics.checkNotNullParameter(peerEndpoint, "peerEndpoint");
        Intrinsics.checkNotNullParameter(peerAllowedIps, "peerAllowedIps");
        this.privateKey = privateKey;
        this.address = address;
        this.peerPublicKey = peerPublicKey;
        this.peerEndpoint = peerEndpoint;
        this.peerAllowedIps = peerAllowedIps;
        // Every instance gets the same shared empty set, so comparing excludedApps between
        // instances built here always matches.
        this.excludedApps = EmptySet.INSTANCE;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof TunnelConfig) {
            TunnelConfig tunnelConfig = (TunnelConfig) obj;
            // Equality compares all five strings and excludedApps; the fixed keepalive takes no
            // part.
            return this.privateKey.equals(tunnelConfig.privateKey) && Intrinsics.areEqual(this.address, tunnelConfig.address) && Intrinsics.areEqual(this.peerPublicKey, tunnelConfig.peerPublicKey) && Intrinsics.areEqual(this.peerEndpoint, tunnelConfig.peerEndpoint) && Intrinsics.areEqual(this.peerAllowedIps, tunnelConfig.peerAllowedIps) && this.excludedApps.equals(tunnelConfig.excludedApps);
        }
        return false;
    }

    public final int hashCode() {
        String str = this.privateKey;
        // address is multiplied by 961, which is 31 squared, so one field position between address
        // and peerPublicKey contributes nothing of its own.
        int mixed = (((str.hashCode() * 31 + this.address.hashCode()) * 961 + this.peerPublicKey.hashCode()) * 31 + this.peerEndpoint.hashCode()) * 31;
        // 25 is the fixed keepalive interval
        int partial = ((this.peerAllowedIps.hashCode() + mixed) * 31 + 25) * 31;
        return this.excludedApps.hashCode() + partial;
    }

    public final String toString() {
        return "TunnelConfig(privateKey=" + this.privateKey + ", address=" + this.address + ", dns=, peerPublicKey=" + this.peerPublicKey + ", peerEndpoint=" + this.peerEndpoint + ", peerAllowedIps=" + this.peerAllowedIps + ", keepaliveSeconds=25, excludedApps=" + this.excludedApps + ')';
    }
}
