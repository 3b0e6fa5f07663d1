/*
 * Restarts the local SOCKS proxy when the connection state is standby or connected, stopping the
 * current server and binding a new one under the service's backend mutex. After the lock is
 * released the outcome is reported as a server_recovery event; on failure the classified reason
 * and detail are reported and connectStandby is called with the current connected flag.
 */
package app.vpn

import app.control.SupportUtils
import app.vpnclient.ConnectionState
import tv.fenreren.easyvpn.vpn.EasyVpnService

internal class ProxyRestartJob(private val vpnService: EasyVpnService) {
    suspend fun run() {
        var throwable: Throwable? = null
        vpnService.backendMutex.lock()
        try {
            // The proxy is only restarted while the service is in standby or connected.
            if ((EasyVpnService.Companion.connectionState.value as ConnectionState) == ConnectionState.STANDBY || (EasyVpnService.Companion.connectionState.value as ConnectionState) == ConnectionState.CONNECTED) {
                try {
                    vpnService.socksServer?.stop()
                    vpnService.socksServer = vpnService.bindSocksWithRetry()
                } catch (e:Throwable) {
                    // Kept rather than thrown, so reporting and the fallback run only after the
                    // mutex is released.
                    throwable = e
                }
            }
        } finally {
            vpnService.backendMutex.unlock()
        }
        if (throwable == null) {
            EasyVpnService.Companion.reportEvent(vpnService, "server_recovery", "proxy_restart_succeeded",null,null)
        } else {
            val failure = SupportUtils.classifyError(throwable)
            EasyVpnService.Companion.reportEvent(vpnService, "server_recovery","proxy_restart_failed",failure.reason,failure.detail)
            vpnService.connectStandby(EasyVpnService.Companion.connectedFlow.value as Boolean)
        }
    }
}
