package tv.fenreren.easyvpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.BatteryManager
import android.os.PowerManager
import app.connectivity.networkContext
import app.connectivity.underlyingNetwork
import app.control.ProxyRequests
import app.control.SupportUtils
import app.dispatch.DispatchRunnable
import app.network.BoundSocketFactory
import app.network.JsonHttpClient
import app.network.NetworkSelector
import app.network.SocketAction
import app.vpn.ConnectionRetryJob
import app.vpn.ImmutableSetBuilder
import app.vpn.ProtectedSocketFactory
import app.vpn.ProxyRestartJob
import app.vpn.SocksServer
import app.vpn.StopVpnJob
import app.vpn.TunnelConfig
import app.vpn.VpnChannel
import app.vpn.VpnMonitorCoroutine
import app.vpn.VpnSession
import app.vpn.VpnWorkerExceptionHandler
import app.vpnclient.ConnectionState
import app.vpnclient.DiagnosticEvent
import app.vpnclient.HeartbeatRequest
import app.vpnclient.HeartbeatResponse
import app.vpnclient.RegistrationRequest
import app.vpnclient.RegistrationResponse
import app.vpnclient.ServerDiscovery
import app.vpnclient.ServerInfo
import app.vpnclient.TrafficStats
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.IOException
import java.io.StringReader
import java.net.BindException
import java.net.InetAddress
import java.util.Locale
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The WireGuard VPN service, which also runs the local SOCKS5 proxy. The state lives in the
 * companion flows: connectionState goes CONNECTING -> STANDBY (tunnel up) -> CONNECTED
 * (forwarding, connectedFlow true) and back to DISCONNECTED on shutdown. The monitor loops
 * (VpnMonitorCoroutine) run as the *Job fields; the suspend steps keep their state in the
 * app.vpn *Continuation frames.
 *
 * The VPN API (S15) lives at DISCOVERY_URL for the server list and diagnostics, and at each
 * server's getApiBaseUrl() for /register and /heartbeat. A start registers this device's
 * WireGuard key with the chosen server, brings the tunnel up to the server_endpoint it names
 * (standby: only standby_allowed_ips; forwarding: everything), waits for the first handshake and
 * opens the SOCKS5 server on the tunnel address, port 1080, for the server to reach the
 * internet through this device.
 */
public class EasyVpnService : VpnService() {

    /** The service's stored settings and identity (prefs "easyvpn"). */
    public class Preferences(context: Context) {
        private val prefs = context.getSharedPreferences("easyvpn", Context.MODE_PRIVATE)
        private val appVersion: String = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "0"

        /** The server chosen from the last discovery; null until one is chosen. */
        @Volatile
        public var chosenServer: ServerInfo? = null

        public fun isAutoConnect(): Boolean = prefs.getBoolean("auto_connect", false)

        /** The name VpnMonitorCoroutine uses for isAutoConnect(). */
        public fun isAutoConnectEnabled(): Boolean = isAutoConnect()

        public fun setAutoConnect(enabled: Boolean) {
            prefs.edit().putBoolean("auto_connect", enabled).apply()
        }

        /** A random id made once, e.g. "3f0c…"; the server knows the device by it. */
        public fun getDeviceId(): String = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

        public fun getAppVersion(): String = appVersion

        public fun getServerInfo(): ServerInfo? = chosenServer

        /** This device's WireGuard key pair, made once and kept. */
        public fun keyPair(): KeyPair = prefs.getString("private_key", null)?.let { KeyPair(Key.fromBase64(it)) }
            ?: KeyPair().also { prefs.edit().putString("private_key", it.privateKey.toBase64()).apply() }
    }

    /** Sends diagnostic events to the VPN backend (blocking; run on Dispatchers.IO). */
    public inner class DiagnosticsClient {
        public fun sendEvents(events: List<DiagnosticEvent>) {
            val array = JSONArray()
            for (event in events) {
                array.put(
                    JSONObject().put("event_id", event.eventId).put("device_id", event.deviceId)
                        .put("occurred_at", event.occurredAt).put("app_version", event.appVersion)
                        .put("stage", event.stage).put("event", event.event).put("reason", event.reason)
                        .put("detail", event.detail).put("server_id", event.serverId).put("attempt", event.attempt)
                        .put("network_type", event.networkType).put("battery_level", event.batteryLevel)
                        .put("metadata", JSONObject(event.metadata ?: emptyMap<String, String>())),
                )
            }
            postJson(discoveryClient, "/diagnostics", JSONObject().put("events", array))
        }
    }

    public companion object {
        /** The VPN API's discovery host; a server's own API is at its getApiBaseUrl(). */
        public const val DISCOVERY_URL: String = "https://vpn-api.example/api/v1"
        public const val ACTION_STOP: String = "tv.fenreren.easyvpn.STOP"
        /** Boolean extra of the start intent: forward traffic (CONNECTED) rather than standby. */
        public const val EXTRA_FORWARD: String = "forward"
        public const val SOCKS_PORT: Int = 1080
        private const val NOTIFICATION_ID = 2097
        private const val CHANNEL_ID = "easyvpn"

        @JvmField
        public val connectionState: MutableStateFlow<ConnectionState> = MutableStateFlow(ConnectionState.DISCONNECTED)

        @JvmField
        public val errorMessage: MutableStateFlow<String?> = MutableStateFlow(null)

        /** True while traffic is forwarded (CONNECTED rather than STANDBY). */
        @JvmField
        public val connectedFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)

        @JvmField
        public val statusFlow: MutableStateFlow<TrafficStats?> = MutableStateFlow(null)

        /** Starts the service as the consent's granted path does (f5_2.q). */
        @JvmStatic
        public fun start(context: Context, source: String) {
            context.startForegroundService(Intent(context, EasyVpnService::class.java).putExtra("source", source))
        }

        /** Waits up to 5 s for the first handshake with the server's peer; throws when none comes. */
        @JvmStatic
        public suspend fun awaitHandshake(service: EasyVpnService): Any? {
            val peer = Key.fromBase64(service.serverPublicKey)
            val deadline = System.currentTimeMillis() + 5_000
            while (true) {
                val handshake = service.tunnel?.stats()?.peer(peer)?.lastHandshake ?: 0L
                if (handshake > 0L) return handshake
                if (System.currentTimeMillis() >= deadline) {
                    throw IOException("No WireGuard handshake with " + service.registration?.serverEndpoint)
                }
                delay(250)
            }
        }

        /** Fetches the server list (GET /servers) and keeps it as service.discovery. */
        @JvmStatic
        public suspend fun loadConfig(service: EasyVpnService): Any? = withContext(Dispatchers.IO) {
            service.fetchDiscovery()
        }

        /** The stop job: teardown under the backend lock, state reset, service stopped. */
        @JvmStatic
        public suspend fun shutdown(service: EasyVpnService): Any? {
            StopVpnJob(service).run()
            return Unit
        }

        @JvmStatic
        public fun acquireWakeLock(service: EasyVpnService) {
            synchronized(service.stateLock) {
                if (service.wakeLock?.isHeld == true) return
                val power = service.getSystemService(Context.POWER_SERVICE) as PowerManager
                service.wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EasyVPN:connect").apply {
                    setReferenceCounted(false)
                    acquire(10 * 60_000L)
                }
            }
        }

        /**
         * Registers with the chosen server (discovering one first when none is chosen) and brings
         * the tunnel up; forward picks the forwarding mode and routes everything through it.
         */
        @JvmStatic
        public fun establishTunnel(service: EasyVpnService, reconnect: Boolean) {
            // A reconnect first closes the previous tunnel and SOCKS server (port 1080 is reused).
            if (service.tunnel != null || service.socksServer != null) tearDownTunnel(service)
            val server = service.preferences.getServerInfo()
                ?: service.pickServer(service.discovery ?: service.fetchDiscovery())
            service.preferences.chosenServer = server
            val keys = service.preferences.keyPair()
            val api = JsonHttpClient(server.getApiBaseUrl(), service.apiSocketFactory, service.networkSelector.resolver)
            service.apiClient?.close()
            service.apiClient = api
            val request = RegistrationRequest(
                service.preferences.getDeviceId(), keys.publicKey.toBase64(), service.preferences.getAppVersion(), reconnect,
            )
            val response = ProxyRequests.parseRegistrationResponse(
                postJson(
                    api, "/register",
                    JSONObject().put("device_id", request.deviceId).put("public_key", request.publicKey)
                        .put("forward_mode", request.forwardMode).put("reverse_mode", false)
                        .put("socks_port", SOCKS_PORT).put("app_version", request.appVersion),
                ),
            )
            if (!response.success || response.vpnIp.isEmpty() || response.serverPublicKey.isEmpty()) {
                throw IOException("Registration refused: " + response.failureReason.ifEmpty { response.errorMessage })
            }
            service.registration = response
            service.vpnAddress = response.vpnIp
            service.serverPublicKey = response.serverPublicKey
            val config = TunnelConfig(
                keys.privateKey.toBase64(), response.vpnIp + "/" + response.clientPrefixLength, response.serverPublicKey,
                response.serverEndpoint, if (reconnect) "0.0.0.0/0, ::/0" else response.standbyAllowedIps,
            )
            val text = "[Interface]\nPrivateKey = ${config.privateKey}\nAddress = ${config.address}\nDNS = ${response.dns}\n" +
                "[Peer]\nPublicKey = ${config.peerPublicKey}\nEndpoint = ${config.peerEndpoint}\n" +
                "AllowedIPs = ${config.peerAllowedIps}\nPersistentKeepalive = 25\n"
            val tunnel = ImmutableSetBuilder(
                service.backend, "easyvpn",
                SocketAction(1, service, EasyVpnService::class.java, "onTunnelClosed", "onTunnelClosed(Lapp/vpn/ImmutableSetBuilder;)V", 0, 0, 4),
            )
            service.tunnel = tunnel
            service.backend.setState(tunnel, Tunnel.State.UP, Config.parse(java.io.BufferedReader(StringReader(text))))
        }

        /** The first handshake, then the SOCKS5 server on the tunnel address. */
        @JvmStatic
        public suspend fun awaitTunnelReady(service: EasyVpnService) {
            awaitHandshake(service)
            service.socksServer = service.bindSocksWithRetry()
            // A connect loop that a newer one replaced goes no further: it would take over connectJob
            // from the newer loop, which then connected after a stop and held the SOCKS port.
            currentCoroutineContext().ensureActive()
        }

        @JvmStatic
        public fun finishConnect(service: EasyVpnService, reconnect: Boolean) {
            service.connectedAtMillis = System.currentTimeMillis()
            service.failureCount = 0
            service.retryCount = 0
            service.lastNetworkKey = service.currentNetworkKey()
            errorMessage.value = null
            connectedFlow.value = reconnect
            connectionState.value = if (reconnect) ConnectionState.CONNECTED else ConnectionState.STANDBY
            service.updateNotification(if (reconnect) "Connected" else "Standby")
            service.recordDiagnostic("connection", true, "connection_failed", "connection_recovered", null, null)
            reportEvent(service, "connection", "connection_established", null, service.preferences.getServerInfo()?.id)
            // The watch takes over connectJob from this connect loop, which then leaves it alone.
            service.startConnectionWatch()
            if (service.healthJob?.isActive != true) service.startKeepalive()
            if (service.discoveryJob?.isActive != true) service.startDiscovery()
            if (service.heartbeatJob?.isActive != true) service.startHeartbeat()
            if (service.refreshJob?.isActive != true) service.startPolling()
            if (service.healthWatchJob?.isActive != true) service.startHealthWatch()
        }

        /** Undoes a partial connect: the SOCKS server goes and the state is no longer up. */
        @JvmStatic
        public fun abortConnect(service: EasyVpnService) {
            service.socksServer?.stop()
            service.socksServer = null
            connectedFlow.value = false
            if (connectionState.value != ConnectionState.DISCONNECTED) connectionState.value = ConnectionState.CONNECTING
        }

        /** Closes the tunnel, the SOCKS session and the API channel (DispatchRunnable kind 21). */
        @JvmStatic
        public fun tearDownTunnel(service: EasyVpnService) {
            val tunnel = service.tunnel
            val socks = service.socksServer
            val api = service.apiClient
            service.tunnel = null
            service.socksServer = null
            service.apiClient = null
            service.connectedAtMillis = 0L
            DispatchRunnable(
                service, tunnel, socks?.let { VpnSession { it.stop() } }, api?.let { VpnChannel { it.close() } },
            ).run()
        }

        @JvmStatic
        public fun showRetryScheduled(service: EasyVpnService, error: Throwable, delayMs: Long) {
            val failure = SupportUtils.classifyError(error)
            errorMessage.value = failure.detail.ifEmpty { failure.reason }
            service.updateNotification("Connection failed (${failure.reason}); retrying in ${(delayMs + 999) / 1000} s")
        }

        /** Example: reportEvent(s, "server_recovery", "proxy_restart_failed", reason, detail). */
        @JvmStatic
        @JvmOverloads
        public fun reportEvent(
            service: EasyVpnService,
            category: String,
            event: String,
            reason: String?,
            detail: String?,
            attempt: Int = 0,
            extra: Map<String, String>? = null,
        ) {
            val diagnostic = DiagnosticEvent(
                UUID.randomUUID().toString(), service.preferences.getDeviceId(), System.currentTimeMillis() / 1_000,
                service.preferences.getAppVersion(), category, event, reason, detail,
                service.preferences.getServerInfo()?.id.orEmpty(), attempt, service.currentTransport(), service.batteryPercent(),
                (extra ?: emptyMap()) + ("vpn_state" to connectionState.value.name.lowercase(Locale.ROOT)),
            )
            service.scope.launch { runCatching { service.diagnosticsClient.sendEvents(listOf(diagnostic)) } }
        }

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
        ) {
            service.recordDiagnostic(eventName, event, failureEventName, recoveryEventName, state, null, failureCount)
        }

        /** Cancels every loop and closes the tunnel (StopVpnJob, under the backend lock). */
        @JvmStatic
        public fun teardownSession(service: EasyVpnService) {
            // Down before the lock is released, so no restart under way binds the proxy again.
            connectionState.value = ConnectionState.DISCONNECTED
            synchronized(service.stateLock) {
                for (job in listOf(
                    service.connectJob, service.healthJob, service.discoveryJob, service.heartbeatJob,
                    service.refreshJob, service.healthWatchJob, service.routingRecoveryJob,
                )) {
                    job?.cancel()
                }
            }
            tearDownTunnel(service)
            service.releaseWakeLock()
        }

        @JvmStatic
        public fun resetState() {
            connectionState.value = ConnectionState.DISCONNECTED
            errorMessage.value = null
            connectedFlow.value = false
            statusFlow.value = null
        }

        /**
         * True when a fresh server list no longer offers the chosen server as it was (gone,
         * offline, moved to another address) or prefers another online one; a new load is no change.
         */
        @JvmStatic
        public suspend fun serverListChanged(service: EasyVpnService): Boolean {
            val current = service.preferences.getServerInfo() ?: return false
            val fresh = loadConfig(service) as ServerDiscovery
            val servers = fresh.servers.filterIsInstance<ServerInfo>()
            val same = servers.firstOrNull { it.id == current.id }
            return same == null || !same.online || same.host != current.host || same.apiPort != current.apiPort ||
                same.wgPort != current.wgPort || same.apiUrlOverride != current.apiUrlOverride ||
                (fresh.preferredServerId.isNotEmpty() && fresh.preferredServerId != current.id &&
                    servers.any { it.id == fresh.preferredServerId && it.online })
        }

        /** Drops the chosen server and connects again, choosing from the fresh list. */
        @JvmStatic
        public fun resetAndConnect(service: EasyVpnService) {
            service.preferences.chosenServer = null
            reportEvent(service, "server_discovery", "server_list_changed", null, service.discovery?.preferredServerId)
            service.connectStandby(connectedFlow.value)
        }

        /** Restarts the local SOCKS server once (ProxyRestartJob) unless a restart is running. */
        @JvmStatic
        public fun startServerRefresh(service: EasyVpnService) {
            synchronized(service.stateLock) {
                if (service.routingRecoveryJob?.isActive == true) return
                service.routingRecoveryJob = service.scope.launch { ProxyRestartJob(service).run() }
            }
        }

        internal fun postJson(client: JsonHttpClient, path: String, body: JSONObject): String {
            val request = Request.Builder().url(client.baseUrl + path)
                .post(body.toString().toRequestBody(client.jsonMediaType)).build()
            client.httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw IOException("HTTP " + response.code + " from " + client.baseUrl + path)
                return text
            }
        }
    }

    /** Signals a server refresh; a pending signal cuts a retry backoff short. */
    @JvmField
    public val serverRefresh: Channel<Unit> = Channel(Channel.CONFLATED)

    public val backendMutex: Mutex = Mutex()
    public val stateLock: Any = Any()
    public val preferences: Preferences by lazy { Preferences(this) }
    public val diagnosticsClient: DiagnosticsClient = DiagnosticsClient()
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + VpnWorkerExceptionHandler(CoroutineExceptionHandler.Key))
    internal val backend: GoBackend by lazy { GoBackend(this) }
    /**
     * The VPN API's sockets are bound to the best non-VPN network and its names resolved there,
     * e.g. on Wi-Fi, so its calls never go through the tunnel this service manages.
     */
    internal val networkSelector: NetworkSelector by lazy { NetworkSelector(getSystemService(android.net.ConnectivityManager::class.java)) }
    internal val apiSocketFactory: BoundSocketFactory by lazy {
        BoundSocketFactory(SocketAction(1, networkSelector, NetworkSelector::class.java, "bindSocket", "bindSocket(Ljava/net/Socket;)V", 0, 0, 3))
    }
    internal val discoveryClient: JsonHttpClient by lazy { JsonHttpClient(DISCOVERY_URL, apiSocketFactory, networkSelector.resolver) }
    internal var apiClient: JsonHttpClient? = null
    internal var wakeLock: PowerManager.WakeLock? = null

    @Volatile
    public var discovery: ServerDiscovery? = null

    @Volatile
    public var registration: RegistrationResponse? = null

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
    private val failingStages = HashSet<String>()

    override fun onCreate() {
        super.onCreate()
        networkContext = applicationContext
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            shutdown()
            return Service.START_NOT_STICKY
        }
        stopping = false
        if (serviceStartSec == 0L) serviceStartSec = System.currentTimeMillis() / 1_000
        startForeground(NOTIFICATION_ID, notification("Starting…"))
        val forward = intent?.getBooleanExtra(EXTRA_FORWARD, false) ?: false
        val running = connectJob?.isActive == true || connectionState.value == ConnectionState.STANDBY ||
            connectionState.value == ConnectionState.CONNECTED
        scope.launch {
            reportEvent(this@EasyVpnService, "service", "service_started", intent?.getStringExtra("source"), null)
            if (running) syncState() else connect(null, forward)
        }
        return Service.START_STICKY
    }

    /** The user gave the VPN to another app: the backend takes the tunnel down, which stops us. */
    override fun onRevoke() {
        preferences.setAutoConnect(false)
        val current = tunnel
        if (current != null) runCatching { backend.setState(current, Tunnel.State.DOWN, null) } else shutdown()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Starts connecting: config is a ServerInfo to use, or null to choose from a fresh server
     * list (a failed fetch is left to the connect loop's retries); forcePrepare forwards.
     */
    public suspend fun connect(config: Any?, forcePrepare: Boolean): Any? {
        preferences.setAutoConnect(true)
        if (config is ServerInfo) {
            preferences.chosenServer = config
        } else if (preferences.getServerInfo() == null) {
            runCatching { loadConfig(this) }
        }
        connectStandby(forcePrepare)
        return connectJob
    }

    /** Connects again (heartbeat's reconnect_tunnel) and waits for that connect loop to end. */
    public suspend fun retryConnection(): Any? {
        connectStandby(connectedFlow.value)
        connectJob?.join()
        return connectionState.value
    }

    /**
     * Brings the state in line with the tunnel under the backend lock: an up state with a down
     * tunnel reconnects; otherwise the notification is refreshed.
     */
    public suspend fun syncState(): Any? {
        val state = backendMutex.withLock { connectionState.value }
        val up = state == ConnectionState.STANDBY || state == ConnectionState.CONNECTED
        if (up && tunnel?.state != 3) {
            connectStandby(connectedFlow.value)
        } else if (up) {
            updateNotification(if (state == ConnectionState.CONNECTED) "Connected" else "Standby")
        }
        return connectionState.value
    }

    /** Stops the tunnel and the service (starts the stop job). */
    public fun shutdown() {
        synchronized(stateLock) {
            if (stopping) return
            stopping = true
        }
        CoroutineScope(Dispatchers.IO).launch { shutdown(this@EasyVpnService) }
    }

    public fun updateNotification(text: String) {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL_ID).setContentTitle("EasyVPN").setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_warning).setOngoing(true).build()
    }

    /**
     * A failure of stage is reported as event the first time in a row; the first success after
     * failures as recoveryEvent. Example: connection fails twice, then works: connection_failed
     * (attempt 1), connection_failed (attempt 2), connection_recovered.
     */
    public fun recordDiagnostic(
        stage: String,
        success: Boolean,
        event: String,
        recoveryEvent: String,
        reason: String?,
        detail: String?,
        attempt: Int = 0,
    ) {
        val recovered = synchronized(failingStages) {
            if (success) failingStages.remove(stage) else { failingStages.add(stage); false }
        }
        if (!success) reportEvent(this, stage, event, reason, detail, attempt)
        else if (recovered) reportEvent(this, stage, recoveryEvent, reason, detail, attempt)
    }

    public fun releaseWakeLock() {
        synchronized(stateLock) {
            wakeLock?.takeIf { it.isHeld }?.release()
            wakeLock = null
        }
    }

    /** A key naming the current underlying network, e.g. "wifi/100"; null with no network. */
    public fun currentNetworkKey(): String? {
        val network = underlyingNetwork(this) ?: return null
        return currentTransport() + "/" + network
    }

    /** (Re)starts the connect loop; forcePrepare forwards (CONNECTED) instead of standby. */
    public fun connectStandby(forcePrepare: Boolean) {
        synchronized(stateLock) {
            if (stopping) return
            connectJob?.cancel()
            val job = scope.launch(start = CoroutineStart.LAZY) { ConnectionRetryJob(this@EasyVpnService, forcePrepare).invoke() }
            connectJob = job
            job.start()
        }
    }

    /** The SOCKS5 server on the tunnel address, port 1080; a busy port is tried 5 times, 200 ms apart. */
    internal fun bindSocksWithRetry(): SocksServer {
        var attempt = 0
        while (true) {
            val server = SocksServer(
                ProtectedSocketFactory(this),
                SocketAction(1, this, EasyVpnService::class.java, "protect", "protect(Ljava/net/DatagramSocket;)Z", 0, 0, 1),
            )
            try {
                return server.start(InetAddress.getByName(vpnAddress), SOCKS_PORT)
            } catch (busy: BindException) {
                server.stop()
                if (++attempt >= 5) throw busy
                Thread.sleep(200)
            }
        }
    }

    /** Watches the underlying network: each change, debounced 2 s, may reconnect (DelayedRefresh mode 0). */
    public fun startConnectionWatch() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        connectJob = scope.launch {
            var debounce: Job? = null
            val callback = object : android.net.ConnectivityManager.NetworkCallback() {
                fun changed() {
                    debounce?.cancel()
                    debounce = launch { app.vpn.DelayedRefresh(this@EasyVpnService, 0).invoke() }
                }
                override fun onAvailable(network: android.net.Network) = changed()
                override fun onLost(network: android.net.Network) = changed()
                override fun onCapabilitiesChanged(network: android.net.Network, caps: NetworkCapabilities) = changed()
            }
            cm.registerDefaultNetworkCallback(callback)
            try {
                kotlinx.coroutines.awaitCancellation()
            } finally {
                runCatching { cm.unregisterNetworkCallback(callback) }
            }
        }
    }

    /** WireGuard handshake and SOCKS health, every 15 s. */
    public fun startKeepalive() {
        healthJob = scope.launch { VpnMonitorCoroutine(this, this@EasyVpnService, 2).run() }
    }

    /** The server list, every 30 s. */
    public fun startDiscovery() {
        discoveryJob = scope.launch { VpnMonitorCoroutine(this, this@EasyVpnService, 0).run() }
    }

    /** The heartbeat to the server (S15): at once, then every interval plus jitter it names. */
    public fun startHeartbeat() {
        heartbeatJob = scope.launch {
            while (isActive) {
                val state = connectionState.value
                var interval = registration?.heartbeatIntervalSeconds ?: 30
                var jitter = registration?.heartbeatJitterSeconds ?: 5
                if (state == ConnectionState.STANDBY || state == ConnectionState.CONNECTED) {
                    val response = try {
                        sendHeartbeat()
                    } catch (error: Exception) {
                        val failure = SupportUtils.classifyError(error)
                        recordDiagnostic("heartbeat", false, "heartbeat_failed", "heartbeat_recovered", failure.reason, failure.detail)
                        null
                    }
                    if (response != null) {
                        interval = response.heartbeatIntervalSeconds
                        jitter = response.heartbeatJitterSeconds
                        recordDiagnostic(
                            "heartbeat", response.success, "heartbeat_failed", "heartbeat_recovered",
                            response.failureReason.ifEmpty { null }, response.errorMessage.ifEmpty { null },
                        )
                        if (response.proxyReady == false) {
                            reportEvent(this@EasyVpnService, "server_recovery", "proxy_not_ready", response.proxyFailureReason, null)
                        }
                        if (response.disconnect) {
                            preferences.setAutoConnect(false)
                            shutdown()
                            return@launch
                        }
                        if (response.reconnectTunnel || (response.updateConfig && response.configVersion != registration?.configVersion)) {
                            synchronized(stateLock) {
                                if (routingRecoveryJob?.isActive != true) routingRecoveryJob = launch { retryConnection() }
                            }
                        } else if (response.restartProxy) {
                            startServerRefresh(this@EasyVpnService)
                        } else {
                            syncState()
                        }
                    }
                }
                delay(interval * 1_000L + Random.nextLong(0L, jitter * 1_000L + 1))
            }
        }
    }

    private fun sendHeartbeat(): HeartbeatResponse {
        val api = apiClient ?: throw IOException("Not registered")
        val stats = statusFlow.value ?: TrafficStats()
        val request = HeartbeatRequest(
            preferences.getDeviceId(), preferences.keyPair().publicKey.toBase64(), connectedFlow.value, false,
            batteryPercent(), currentTransport(), stats.bytesIn, stats.bytesOut, stats.activeConnections,
            registration?.configVersion ?: 1, preferences.getAppVersion(),
        )
        return ProxyRequests.parseHeartbeatResponse(
            postJson(
                api, "/heartbeat",
                JSONObject().put("device_id", request.deviceId).put("public_key", request.publicKey)
                    .put("forward_mode", request.forwardMode).put("reverse_mode", request.reverseMode)
                    .put("battery_level", request.batteryLevel).put("network_type", request.networkType)
                    .put("bytes_in", request.bytesIn).put("bytes_out", request.bytesOut)
                    .put("active_connections", request.activeConnections)
                    .put("config_version", request.configVersion).put("app_version", request.appVersion),
            ),
        )
    }

    /** Traffic stats every 2 s and the diagnostics heartbeat every 20 s. */
    public fun startPolling() {
        refreshJob = scope.launch {
            launch { VpnMonitorCoroutine(this, this@EasyVpnService, 4).run() }
            launch { VpnMonitorCoroutine(this, this@EasyVpnService, 1).run() }
        }
    }

    /** The recovery loop, every 15 s. */
    public fun startHealthWatch() {
        healthWatchJob = scope.launch { VpnMonitorCoroutine(this, this@EasyVpnService, 3).run() }
    }

    /** "wifi", "ethernet", "cellular" or "unknown". */
    public fun currentTransport(): String {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return "unknown"
        val caps = underlyingNetwork(this)?.let { cm.getNetworkCapabilities(it) } ?: return "unknown"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "unknown"
        }
    }

    /** 0..100, or -1 when unknown. */
    public fun batteryPercent(): Int {
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
        val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return if (level < 0 || scale <= 0) -1 else level * 100 / scale
    }

    /** The server list from DISCOVERY_URL/servers, kept as discovery. */
    internal fun fetchDiscovery(): ServerDiscovery {
        val request = Request.Builder().url("$DISCOVERY_URL/servers").get().build()
        val text = discoveryClient.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP " + response.code + " from " + DISCOVERY_URL)
            response.body?.string().orEmpty()
        }
        return ProxyRequests.parseServerConfig(text).also { discovery = it }
    }

    /**
     * The preferred server when it is online; else ("stable_random") one online server picked by
     * this device's id, so a device keeps landing on the same one while the list stays.
     */
    internal fun pickServer(list: ServerDiscovery): ServerInfo {
        val online = list.servers.filterIsInstance<ServerInfo>().filter { it.online && it.host.isNotBlank() }
        if (online.isEmpty()) throw IOException("No VPN server online")
        online.firstOrNull { it.id == list.preferredServerId }?.let { return it }
        val sorted = online.sortedBy { it.id }
        return sorted[Math.floorMod(preferences.getDeviceId().hashCode(), sorted.size)]
    }
}
