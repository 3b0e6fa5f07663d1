package app.vpn

import app.support.SupportUtils
import app.vpnclient.ConnectionState
import tv.fenreren.easyvpn.vpn.EasyVpnService

internal class ProxyRestartJob(private val vpnService: EasyVpnService) {
    suspend fun run() {
        var throwable: Throwable? = null
        vpnService.getBackendMutex().lock()
        try {
            // The proxy is only restarted while the service is in standby or connected.
            if ((EasyVpnService.Companion.connectionState.value as ConnectionState) == ConnectionState.STANDBY || (EasyVpnService.Companion.connectionState.value as ConnectionState) == ConnectionState.CONNECTED) {
                try {
                    vpnService.getSocksServer()?.stop()
                    vpnService.setSocksServer(vpnService.bindSocksWithRetry())
                } catch (e:Throwable) {
                    throwable = e
                }
            }
        } finally {
            vpnService.getBackendMutex().unlock()
        }
        if (throwable == null) {
            EasyVpnService.Companion.reportEventWithDefaults(vpnService, "server_recovery", "proxy_restart_succeeded",null,null,0,null,60)
        } else {
            val failure = SupportUtils.classifyError(throwable)
            EasyVpnService.Companion.reportEventWithDefaults(vpnService, "server_recovery","proxy_restart_failed",failure.reason,failure.detail,0,null,48)
            vpnService.connectStandby(EasyVpnService.Companion.connectedFlow.value as Boolean)
        }
    }
}
