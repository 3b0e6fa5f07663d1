package app.network;

import java.util.Comparator;

/**
 * Orders by the given comparator, then by network handle so equal ranks still give one stable
 * choice. Example: two validated Wi-Fi networks, the lower handle first.
 */
public final class NetworkHandleComparator implements Comparator<Object> {
    public final Comparator inner;

    public NetworkHandleComparator(Comparator inner) {
        this.inner = inner;
    }

    @Override
    public final int compare(Object a, Object b) {
        int result = this.inner.compare(a, b);
        if (result != 0) {
            return result;
        }
        // Handles differ between networks, so two distinct networks never tie and the order is
        // deterministic.
        return Long.compare(((NetworkCandidate) a).network.getNetworkHandle(), ((NetworkCandidate) b).network.getNetworkHandle());
    }
}
