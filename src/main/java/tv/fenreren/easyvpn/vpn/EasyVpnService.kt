package tv.fenreren.easyvpn.vpn

import android.net.VpnService
import app.vpn.ImmutableSetBuilder
import app.vpn.SocksServer
import app.vpnclient.ConnectionState
import app.vpnclient.DiagnosticEvent
import app.vpnclient.ServerInfo
import app.vpnclient.TrafficStats
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * The WireGuard VPN service, which also runs the local SOCKS5 proxy. The state lives in the
 * companion flows: connectionState goes CONNECTING -> STANDBY (tunnel up) -> CONNECTED
 * (forwarding, connectedFlow true) and back to DISCONNECTED on shutdown. The monitor loops
 * (VpnMonitorCoroutine) run as the *Job fields; the suspend steps keep their state in the
 * app.vpn *Continuation frames.
 */
public class EasyVpnService : VpnService() {

    /** The service's stored settings and identity. */
    public class Preferences {
        public fun isAutoConnect(): Boolean = throw notYet()

        /** The name VpnMonitorCoroutine uses for isAutoConnect(). */
        public fun isAutoConnectEnabled(): Boolean = isAutoConnect()

        public fun setAutoConnect(enabled: Boolean): Unit = throw notYet()

        public fun getDeviceId(): String = throw notYet()

        public fun getAppVersion(): String = throw notYet()

        public fun getServerInfo(): ServerInfo? = throw notYet()
    }

    /** Sends diagnostic events to the VPN backend (blocking; run on Dispatchers.IO). */
    public class DiagnosticsClient {
        public fun sendEvents(events: List<DiagnosticEvent>): Unit = throw notYet()
    }

    public companion object {
        @JvmField
        public val connectionState: MutableStateFlow<ConnectionState> = MutableStateFlow(ConnectionState.DISCONNECTED)

        @JvmField
        public val errorMessage: MutableStateFlow<String?> = MutableStateFlow(null)

        /** True while traffic is forwarded (CONNECTED rather than STANDBY). */
        @JvmField
        public val connectedFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)

        @JvmField
        public val statusFlow: MutableStateFlow<TrafficStats?> = MutableStateFlow(null)

        @JvmStatic
        public suspend fun awaitHandshake(service: EasyVpnService): Any? = throw notYet()

        @JvmStatic
        public suspend fun loadConfig(service: EasyVpnService): Any? = throw notYet()

        @JvmStatic
        public suspend fun shutdown(service: EasyVpnService): Any? = throw notYet()

        @JvmStatic
        public fun acquireWakeLock(service: EasyVpnService): Unit = throw notYet()

        @JvmStatic
        public fun establishTunnel(service: EasyVpnService, reconnect: Boolean): Unit = throw notYet()

        @JvmStatic
        public suspend fun awaitTunnelReady(service: EasyVpnService): Unit = throw notYet()

        @JvmStatic
        public fun finishConnect(service: EasyVpnService, reconnect: Boolean): Unit = throw notYet()

        @JvmStatic
        public fun abortConnect(service: EasyVpnService): Unit = throw notYet()

        @JvmStatic
        public fun tearDownTunnel(service: EasyVpnService): Unit = throw notYet()

        @JvmStatic
        public fun showRetryScheduled(service: EasyVpnService, error: Throwable, delayMs: Long): Unit = throw notYet()

        /** Example: reportEvent(s, "server_recovery", "proxy_restart_failed", reason, detail). */
        @JvmStatic
        public fun reportEvent(
            service: EasyVpnService,
            category: String,
            event: String,
            reason: String?,
            detail: String?,
            attempt: Int = 0,
            extra: Map<String, String>? = null,
        ): Unit = throw notYet()

        /**
         * Reports a health check: a failure (event false) as failureEventName with its count and
         * state, and the first success after failures as recoveryEventName.
         */
        @JvmStatic
        public fun reportStateChange(
            service: EasyVpnService,
            eventName: String,
            event: Boolean,
            failureEventName: String,
            recoveryEventName: String,
            failureCount: Int = 0,
            state: String? = null,
        ): Unit = throw notYet()

        @JvmStatic
        public fun teardownSession(service: EasyVpnService): Unit = throw notYet()

        @JvmStatic
        public fun resetState(): Unit = throw notYet()

        @JvmStatic
        public suspend fun serverListChanged(service: EasyVpnService): Boolean = throw notYet()

        @JvmStatic
        public fun resetAndConnect(service: EasyVpnService): Unit = throw notYet()

        @JvmStatic
        public fun startServerRefresh(service: EasyVpnService): Unit = throw notYet()

        internal fun notYet(): UnsupportedOperationException =
            UnsupportedOperationException("not yet: VPN: EasyVpnService, tunnel, local SOCKS server, monitors")
    }

    /** Signals a server refresh; a pending signal cuts a retry backoff short. */
    @JvmField
    public val serverRefresh: Channel<Unit> = Channel(Channel.CONFLATED)

    public val backendMutex: Mutex = Mutex()
    public val stateLock: Any = Any()
    public val preferences: Preferences = Preferences()
    public val diagnosticsClient: DiagnosticsClient = DiagnosticsClient()

    /** The running tunnel; compared by SocketAction kind 4 with the tunnel that finished. */
    @JvmField
    public var tunnel: ImmutableSetBuilder? = null

    @JvmField
    public var stopping: Boolean = false

    public var connectJob: Job? = null
    public var healthJob: Job? = null
    public var discoveryJob: Job? = null
    public var heartbeatJob: Job? = null
    public var refreshJob: Job? = null
    public var healthWatchJob: Job? = null
    public var routingRecoveryJob: Job? = null

    internal var socksServer: SocksServer? = null
    public var lastNetworkKey: String? = null
    public var failureCount: Int = 0
    public var retryCount: Int = 0
    public var serviceStartSec: Long = 0L
    public var connectedAtMillis: Long = 0L
    public var vpnAddress: String = ""
    public var serverPublicKey: String = ""

    public suspend fun connect(config: Any?, forcePrepare: Boolean): Any? = throw notYet()

    public suspend fun retryConnection(): Any? = throw notYet()

    public suspend fun syncState(): Any? = throw notYet()

    /** Stops the tunnel and the service (starts the stop job). */
    public fun shutdown(): Unit = throw notYet()

    public fun updateNotification(text: String): Unit = throw notYet()

    public fun recordDiagnostic(
        stage: String,
        success: Boolean,
        event: String,
        recoveryEvent: String,
        reason: String?,
        detail: String?,
        attempt: Int = 0,
    ): Unit = throw notYet()

    public fun releaseWakeLock(): Unit = throw notYet()

    /** A key naming the current underlying network; null with no network. */
    public fun currentNetworkKey(): String? = throw notYet()

    public fun connectStandby(forcePrepare: Boolean): Unit = throw notYet()

    internal fun bindSocksWithRetry(): SocksServer = throw notYet()

    public fun startConnectionWatch(): Unit = throw notYet()

    public fun startKeepalive(): Unit = throw notYet()

    public fun startDiscovery(): Unit = throw notYet()

    public fun startHeartbeat(): Unit = throw notYet()

    public fun startPolling(): Unit = throw notYet()

    public fun startHealthWatch(): Unit = throw notYet()

    /** "wifi", "ethernet", "cellular" or "unknown". */
    public fun currentTransport(): String = throw notYet()

    /** 0..100, or -1 when unknown. */
    public fun batteryPercent(): Int = throw notYet()
}
