/*
 * Runs one of two waits for the VPN service, chosen by mode. Mode 0 debounces a network change,
 * stores the new network key and, when a non-null key differs from the previous one, signals a
 * server refresh and reconnects if the service is standby or connected. Any other mode suspends
 * until the next refresh signal arrives.
 */
package app.vpn

import kotlinx.coroutines.delay
import tv.fenreren.easyvpn.vpn.EasyVpnService
import app.vpnclient.ConnectionState as VpnState

public final class DelayedRefresh(
    private val service: EasyVpnService,
    private val mode: Int,
) {

    public suspend operator fun invoke() {
        when (mode) {
            0 -> {
                // Debounce network changes before comparing the network key
                delay(2000L)
                val updatedKey = service.currentNetworkKey()
                val previousKey = service.lastNetworkKey
                service.lastNetworkKey = updatedKey
                // A null key is still stored as lastNetworkKey but never triggers a refresh or
                // reconnect.
                if (updatedKey != null && updatedKey != previousKey) {
                    service.serverRefresh.trySend(Unit)
                }
                val state = EasyVpnService.connectionState.value
                if ((state == VpnState.STANDBY || state == VpnState.CONNECTED) &&
                    updatedKey != null &&
                    updatedKey != previousKey
                ) {
                    service.connectStandby(forcePrepare = EasyVpnService.connectedFlow.value)
                }
                return
            }
            else -> {
                // Suspends until a refresh signal arrives
                service.serverRefresh.receive()
                return
            }
        }
    }
}
