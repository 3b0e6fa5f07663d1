package app.network;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import okhttp3.Dns;

/**
 * Resolves host names on the selected non-VPN network; with no such network it falls back to the
 * given lookup (Dns.SYSTEM). Example: on Wi-Fi with the tunnel up, "example.com" is resolved on
 * the Wi-Fi network, not through the tunnel.
 */
public final class DnsResolver implements Dns {
    public final Function0 networkSupplier;
    public final Function1 fallbackLookup;

    public DnsResolver(Function0 networkSupplier, Function1 fallbackLookup) {
        this.networkSupplier = networkSupplier;
        this.fallbackLookup = fallbackLookup;
    }

    @Override
    public final List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Asked on every lookup, so a network change applies from the next resolution.
        Network network = (Network) this.networkSupplier.invoke();
        if (network == null) {
            // The fallback's list is returned as it is.
            return (List<InetAddress>) this.fallbackLookup.invoke(hostname);
        }
        // getAllByName throws UnknownHostException when the name cannot be resolved on that
        // network.
        return Arrays.asList(network.getAllByName(hostname));
    }
}
