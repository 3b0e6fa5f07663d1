/*
 * Stops the VPN by tearing down the session under the backend mutex, then resetting shared state,
 * removing the foreground notification and stopping the service.
 */
package app.vpn

import android.app.Service
import kotlinx.coroutines.sync.withLock
import tv.fenreren.easyvpn.vpn.EasyVpnService

internal class StopVpnJob(private val vpnService: EasyVpnService) {
    suspend fun run() {
        vpnService.backendMutex.withLock {
            EasyVpnService.Companion.teardownSession(vpnService)
        }
        EasyVpnService.Companion.resetState()
        vpnService.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        vpnService.stopSelf()
    }
}
