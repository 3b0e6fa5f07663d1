/*
 * Runs one of five background monitoring loops for the VPN service, picked by an integer variant.
 * The loops read the shared EasyVpnService connection state, tunnel and SOCKS server, then act on
 * them: they reconnect, restart missing jobs, report diagnostics or publish traffic totals. Most
 * loops return after they start a reconnect, server reset or shutdown, so run() then completes.
 * The wireguard loop keeps its failure counters and last network key on the service, so the counts
 * carry across iterations.
 */
package app.vpn

import android.util.Log
import app.connectivity.hasNetworkAccess
import app.vpnclient.ConnectionState
import app.vpnclient.DiagnosticEvent
import app.vpnclient.TrafficStats
import com.wireguard.crypto.Key
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import tv.fenreren.easyvpn.vpn.EasyVpnService
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

/**
 * Holds the scope whose isActive ends each loop, and the service whose fields the loops read and
 * mutate.
 */
internal class VpnMonitorCoroutine(
    private val scope: CoroutineScope,
    private val service: EasyVpnService,
    private val variant: Int,
) {
    /**
     * Suspends until the selected loop ends, either through cancellation of scope or an early
     * return after a reconnect or shutdown.
     */
    suspend fun run() {
        when (variant) {
            0 -> backendWatch()
            1 -> diagnosticsReport()
            2 -> wireguardHealth()
            // Any variant other than 0 to 3, such as -1 or 7, falls through to the traffic
            // statistics loop.
            3 -> recoveryLoop()
            else -> trafficStatsLoop()
        }
    }

    private suspend fun backendWatch() {
        // The upper bound is exclusive, so the first check starts 0 to 30 seconds in.
        delay(Random.nextLong(0L, 30_001L))
        while (scope.isActive) {
            // A failing server-list check counts as unchanged. A changed list resets and
            // reconnects, then this loop ends.
            if (runCatching { EasyVpnService.serverListChanged(service) }.getOrDefault(false)) {
                EasyVpnService.resetAndConnect(service)
                return
            }
            val state = EasyVpnService.connectionState.value
            if (state == ConnectionState.STANDBY || state == ConnectionState.CONNECTED) {
                // Tunnel state 3 means the tunnel is up.
                if (service.tunnel?.state != 3) {
                    // A standby or connected state with the tunnel not up means the state is out
                    // of step, so the loop reconnects with the current forwarding flag and exits.
                    service.connectStandby(EasyVpnService.connectedFlow.value)
                    return
                }
                // Restarts the connection watch and keepalive jobs only when they are missing or
                // finished, so no duplicate jobs run.
                if (service.connectJob?.isActive != true) service.startConnectionWatch()
                if (service.healthJob?.isActive != true) service.startKeepalive()
            }
            delay(30_000)
        }
    }

    private suspend fun diagnosticsReport() {
        // A random start delay of up to 5 seconds.
        delay(Random.nextLong(0L, 5_001L))
        while (scope.isActive) {
            val client = service.diagnosticsClient
            // Builds one heartbeat event. The timestamp is in epoch seconds, the server id and
            // transport are cut to 64 and 32 characters, and the battery level falls back to -1
            // and stays within -1..100.
            val event = DiagnosticEvent(
                // Java constructor: positional (eventId, deviceId, occurredAt, appVersion, stage, event,
                // reason, detail, serverId, attempt, networkType, batteryLevel, metadata).
                UUID.randomUUID().toString(),
                service.preferences.getDeviceId(),
                System.currentTimeMillis() / 1_000,
                service.preferences.getAppVersion(),
                "foreground_service",
                "foreground_service_heartbeat",
                null,
                null,
                service.preferences.getServerInfo()?.id.orEmpty().take(64),
                0,
                runCatching { service.currentTransport() }.getOrDefault("unknown").take(32),
                runCatching { service.batteryPercent() }
                    .getOrDefault(-1)
                    .coerceIn(-1, 100),
                mapOf(
                    "service_started_at" to service.serviceStartSec.toString(),
                    "vpn_state" to EasyVpnService.connectionState.value.name.lowercase(Locale.ROOT),
                    "forward_enabled" to EasyVpnService.connectedFlow.value.toString(),
                    "vpn_ip" to service.vpnAddress.take(64),
                ),
            )
            // Sends on the IO dispatcher so the network call does not block the caller's
            // dispatcher.
            withContext(Dispatchers.IO) {
                client.sendEvents(listOf(event))
            }
            // The range holds only one value, so heartbeats come every 20 seconds.
            delay(Random.nextLong(20_000L, 20_001L))
        }
    }

    private suspend fun wireguardHealth() {
        while (scope.isActive) {
            delay(15_000)
            val state = EasyVpnService.connectionState.value
            // Checks health only while standby or connected.
            if (state != ConnectionState.STANDBY && state != ConnectionState.CONNECTED) {
                continue
            }
            val network = service.currentNetworkKey()
            // Losing the network clears the remembered key and the handshake failure count, so a
            // later network starts fresh.
            if (network == null) {
                service.lastNetworkKey = null
                service.failureCount = 0
                continue
            }
            // Reconnects only when a non-null previous key differs from the current one. The first
            // key seen after null is just stored.
            if (service.lastNetworkKey?.equals(network) == false) {
                service.lastNetworkKey = network
                service.connectStandby(EasyVpnService.connectedFlow.value)
                return
            }
            service.lastNetworkKey = network
            val tunnelHealthy = service.tunnel?.state == 3
            // Any failure parsing the server key or reading stats leaves the handshake time null,
            // which counts as stale.
            val handshakeAt = runCatching {
                service.tunnel?.stats()?.peers?.get(Key.fromBase64(service.serverPublicKey))?.lastHandshake
            }.getOrNull()
            // Fresh means a positive handshake time within 180,000 of the current millisecond
            // clock.
            val handshakeFresh = handshakeAt != null &&
                handshakeAt > 0L &&
                System.currentTimeMillis() - handshakeAt <= 180_000L
            if (tunnelHealthy && handshakeFresh) {
                service.failureCount = 0
                EasyVpnService.reportStateChange(
                    service = service,
                    eventName = "wireguard_health",
                    event = true,
                    failureEventName = "wireguard_health_failed",
                    recoveryEventName = "wireguard_health_recovered",
                )
            } else {
                // Failures are consecutive, because every healthy pass resets the count to 0.
                val failureCount = ++service.failureCount
                EasyVpnService.reportStateChange(
                    service = service,
                    eventName = "wireguard_health",
                    event = false,
                    failureEventName = "wireguard_health_failed",
                    recoveryEventName = "wireguard_health_recovered",
                    failureCount = failureCount,
                    state = if (!tunnelHealthy) "tunnel_down" else "handshake_stale",
                )
            }
            // A down tunnel reconnects at once, but a stale handshake reconnects only on the third
            // failure in a row.
            if (!tunnelHealthy) {
                service.connectStandby(EasyVpnService.connectedFlow.value)
                return
            }
            if (service.failureCount >= 3) {
                service.connectStandby(EasyVpnService.connectedFlow.value)
                return
            }
            // A missing SOCKS server counts as not ready.
            val socksReady = service.socksServer?.let(SocksServer::probeServer) == true
            if (socksReady) {
                service.retryCount = 0
                EasyVpnService.reportStateChange(
                    service = service,
                    eventName = "socks_local_health",
                    event = true,
                    failureEventName = "socks_local_health_failed",
                    recoveryEventName = "socks_local_health_recovered",
                )
            } else {
                val failureCount = ++service.retryCount
                EasyVpnService.reportStateChange(
                    service = service,
                    eventName = "socks_local_health",
                    event = false,
                    failureEventName = "socks_local_health_failed",
                    recoveryEventName = "socks_local_health_recovered",
                    failureCount = failureCount,
                    state = "listener_unresponsive",
                )
                // After two unresponsive probes in a row, the counter resets and a server refresh
                // starts.
                if (service.retryCount >= 2) {
                    service.retryCount = 0
                    EasyVpnService.startServerRefresh(service)
                }
            }
        }
    }

    private suspend fun recoveryLoop() {
        // Also ends when the service starts stopping. The stopping flag is read again inside the
        // check, because it can change during the 15-second wait.
        while (scope.isActive && !service.stopping) {
            delay(15_000)
            try {
                val state = EasyVpnService.connectionState.value
                val stopping = service.stopping
                val autoConnect = service.preferences.isAutoConnect()
                val networkAvailable = hasNetworkAccess()
                val routingRecoveryInProgress = service.routingRecoveryJob?.isActive == true
                val connectionStandby = state == ConnectionState.STANDBY ||
                    state == ConnectionState.CONNECTED
                val tunnelHealthy = service.tunnel?.state == 3
                // Order matters. Stopping waits even when auto-connect is off. No auto-connect or
                // no network shuts down before an active routing recovery is considered. A healthy
                // standby or connected tunnel only needs monitoring, and every other case
                // reconnects.
                val action = when {
                    stopping -> VpnRecoveryAction.WAIT
                    !autoConnect || !networkAvailable -> VpnRecoveryAction.STOP
                    routingRecoveryInProgress -> VpnRecoveryAction.WAIT
                    connectionStandby && tunnelHealthy -> VpnRecoveryAction.MONITOR
                    else -> VpnRecoveryAction.RECONNECT
                }
                when (action) {
                    VpnRecoveryAction.STOP -> {
                        // Shuts the service down and ends this loop.
                        service.shutdown()
                        return
                    }
                    VpnRecoveryAction.WAIT -> Unit
                    // Reconnects with forwarding off.
                    VpnRecoveryAction.RECONNECT -> service.connectStandby(false)
                    VpnRecoveryAction.MONITOR -> {
                        if (service.healthJob?.isActive != true) service.startKeepalive()
                        if (service.connectJob?.isActive != true) service.startConnectionWatch()
                        if (service.discoveryJob?.isActive != true) service.startDiscovery()
                        if (service.heartbeatJob?.isActive != true) service.startHeartbeat()
                    }
                }
                // Polling and health-watch jobs are restarted for every action except STOP.
                if (service.refreshJob?.isActive != true) service.startPolling()
                if (service.healthWatchJob?.isActive != true) service.startHealthWatch()
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the scope still stops the loop instead of being
                // logged as a failed check.
                throw error
            } catch (error: Exception) {
                // Other errors are logged, and the next check runs after the normal delay.
                Log.w("EasyVPN", "Recovery check failed; retrying next check", error)
            }
        }
    }

    private suspend fun trafficStatsLoop() {
        while (scope.isActive) {
            val stats = service.tunnel?.stats()
            val socksStats = service.socksServer?.let { server ->
                Socks5Stats(
                    server.activeConnections.get(),
                    server.uploadBytes.get(),
                    server.downloadBytes.get(),
                    // idCounter counts accepted connections; droppedCount counts worker failures.
                    server.idCounter.get(),
                )
            }
            // Uptime in whole seconds, and 0 when no connection time is recorded. For example, a
            // connection made 90,500 ms ago gives 90.
            val duration = if (service.connectedAtMillis == 0L) {
                0L
            } else {
                (System.currentTimeMillis() - service.connectedAtMillis) / 1_000
            }
            // Received and sent totals add the byte counts of every tunnel peer to the SOCKS
            // server's download and upload counts. Either source counts as 0 when absent.
            val trafficStats = TrafficStats(
                (stats?.peers?.values?.sumOf { it.rx } ?: 0L) +
                    (socksStats?.bytesIn ?: 0L),
                (stats?.peers?.values?.sumOf { it.tx } ?: 0L) +
                    (socksStats?.bytesOut ?: 0L),
                socksStats?.activeConnections ?: 0,
                socksStats?.totalConnections ?: 0L,
                // uptimeSeconds
                duration,
            )
            // Replaces the published statistics every 2 seconds.
            EasyVpnService.statusFlow.value = trafficStats
            delay(2_000)
        }
    }
}
