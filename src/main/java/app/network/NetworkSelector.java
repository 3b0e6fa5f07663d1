/*
 * Picks the network that outgoing sockets should use. It lists every network the
 * ConnectivityManager reports, keeps those with internet access that are not VPNs, ranks them by
 * validation and by transport, and returns the minimum under a comparator. The constructor also
 * builds a resolver from a system DNS lookup reference and a callback bound to this selector.
 */
package app.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import callback.BoundCallback;

import kotlin.collections.CollectionsKt;

import common.SortKey;

import okhttp3.Dns;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkSelector {
    public final ConnectivityManager connectivityManager;
    public final DnsResolver resolver;

    public NetworkSelector(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
        this.resolver = new DnsResolver(new BoundCallback(2, this), new SocketAction(1, Dns.SYSTEM, Dns.class, "lookup", "lookup(Ljava/lang/String;)Ljava/util/List;", 0, 0, 0));
    }

    public final Network findBestNetwork() {
        ArrayList arrayList = new ArrayList();
        ConnectivityManager connectivityManager = this.connectivityManager;
        Network[] allNetworks = connectivityManager.getAllNetworks();
        Intrinsics.checkNotNullExpressionValue(allNetworks, "getAllNetworks(...)");
        for (Network network : allNetworks) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            NetworkCandidate networkCandidate = null;
            // Capability 12 is internet access and 15 is not-VPN; a network without capabilities,
            // or missing either one, yields no candidate.
            if (networkCapabilities != null && networkCapabilities.hasCapability(12) && networkCapabilities.hasCapability(15)) {
                Intrinsics.checkNotNull(network);
                // Validated networks (capability 16) rank 0 and others 1; transports rank Wi-Fi 0,
                // Ethernet 1, cellular 2 and anything else 3, so a validated Wi-Fi network gets
                // (0, 0) and an unvalidated cellular one gets (1, 2).
                networkCandidate = new NetworkCandidate(network, networkCapabilities.hasCapability(16) ? 0 : 1, networkCapabilities.hasTransport(1) ? 0 : networkCapabilities.hasTransport(3) ? 1 : networkCapabilities.hasTransport(0) ? 2 : 3);
            }
            if (networkCandidate != null) {
                arrayList.add(networkCandidate);
            }
        }
        SortKey sortKey = new SortKey(6);
        NetworkCandidate networkCandidate2 = (NetworkCandidate) CollectionsKt.minWithOrNull(arrayList, new NetworkHandleComparator(new CandidateComparator(sortKey, 2)));
        if (networkCandidate2 != null) {
            return networkCandidate2.network;
        }
        // An empty candidate list makes minWithOrNull return null, which is passed on to the
        // caller.
        return null;
    }
}
