package app.network;

import android.net.Network;

/**
 * One usable non-VPN network with its ranks; lower ranks are preferred. Example: a validated
 * Wi-Fi network is (network, 0, 0), an unvalidated cellular one (network, 1, 2).
 */
public final class NetworkCandidate {
    public final Network network;
    /**
     * Compared before transportRank.
     */
    public final int validationRank;
    /**
     * Compared only when validationRank ties.
     */
    public final int transportRank;

    public NetworkCandidate(Network network, int validationRank, int transportRank) {
        this.network = network;
        this.validationRank = validationRank;
        this.transportRank = transportRank;
    }
}
