/*
 * Drives the VPN service's connect loop. Each pass checks that auto-connect is still on and
 * sockets can be protected, then holds the backend mutex while it establishes the tunnel, waits
 * for it to be ready and finishes the connect. A failed pass tears the tunnel down, records a
 * diagnostic and waits a jittered exponential backoff, which a refresh signal can end early
 * through DelayedRefresh. The loop ends on success, cancellation, disabled auto-connect or a
 * LinkageError, and then clears connectJob only if it still holds this coroutine's job.
 */
package app.vpn

import android.util.Log
import app.control.SupportUtils
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import tv.fenreren.easyvpn.vpn.EasyVpnService
import app.util.TvUtils
import app.vpnclient.ConnectionState as VpnState

public final class ConnectionRetryJob(
    private val vpnService: EasyVpnService,
    private val reconnect: Boolean,
) {

    public suspend operator fun invoke() {
        // Captured so the final cleanup can tell whether the service still points at this job or a
        // newer one has replaced it.
        val currentJob: Job? = currentCoroutineContext()[Job]
        var retryAttempt = 0

        try {
            while (currentCoroutineContext().isActive) {
                // Drops at most one pending refresh signal so a stale one cannot cut short this
                // pass's backoff wait.
                vpnService.serverRefresh.tryReceive()
                if (
                    !vpnService.preferences.isAutoConnect() ||
                    !TvUtils.canProtectSockets()
                ) {
                    // Clearing the preference before shutdown leaves auto-connect disabled after
                    // the loop stops.
                    vpnService.preferences.setAutoConnect(false)
                    vpnService.shutdown()
                    break
                }

                EasyVpnService.acquireWakeLock(vpnService)
                EasyVpnService.connectionState.value = VpnState.CONNECTING
                EasyVpnService.errorMessage.value = null
                vpnService.updateNotification("Preparing secure tunnel…")

                try {
                    try {
                        vpnService.backendMutex.withLock {
                            // Any failure in the three steps aborts the partial connect while the
                            // mutex is still held, then propagates to the handlers below.
                            try {
                                EasyVpnService.establishTunnel(vpnService, reconnect)
                                EasyVpnService.awaitTunnelReady(vpnService)
                                EasyVpnService.finishConnect(vpnService, reconnect)
                            } catch (failure: Throwable) {
                                EasyVpnService.abortConnect(vpnService)
                                throw failure
                            }
                        }
                        // Reached only when all three steps returned, so a successful connect ends
                        // the loop.
                        break
                    } catch (cancelled: CancellationException) {
                        // Rethrown ahead of the generic handler so cancellation stops the loop
                        // instead of counting as a failed attempt.
                        throw cancelled
                    } catch (unsupportedBackend: LinkageError) {
                        // A LinkageError is never retried: auto-connect is switched off and the
                        // service shut down.
                        vpnService.preferences.setAutoConnect(false)
                        vpnService.recordDiagnostic(
                            "connection",
                            false,
                            "backend_unsupported",
                            "connection_recovered",
                            "unsupported_backend",
                            unsupportedBackend::class.java.simpleName,
                        )
                        vpnService.shutdown()
                        break
                    } catch (error: Throwable) {
                        retryAttempt += 1
                        val category = SupportUtils.classifyError(error)

                        Log.w(
                            "EasyVPN",
                            "Connection attempt $retryAttempt failed: ${category.reason}",
                        )
                        vpnService.recordDiagnostic(
                            "connection",
                            false,
                            "connection_failed",
                            "connection_recovered",
                            category.reason,
                            category.detail,
                            retryAttempt,
                        )

                        // Teardown errors are swallowed so they cannot replace the original
                        // failure or skip the backoff.
                        runCatching { EasyVpnService.tearDownTunnel(vpnService) }

                        // Exponential backoff capped at 30 s, with jitter in [3/4, 1] of the cap
                        val shifted = 2000L shl
                            retryAttempt
                                .minus(1)
                                .coerceIn(0, 5)

                        // Attempt 1 gives 2000 shl 0 = 2000 ms, attempt 4 gives 16000 ms, attempt
                        // 5 gives 32000 which is cut to 30000, and the shift clamp keeps later
                        // attempts at 30000.
                        val maximumDelay =
                            shifted.coerceAtMost(30000L)
                        // The upper bound is exclusive, hence the +1; for attempt 1 the delay
                        // falls in 1500..2000 ms.
                        val backoffDelay = Random.nextLong(
                            maximumDelay * 3 / 4,
                            maximumDelay + 1L,
                        )

                        EasyVpnService.showRetryScheduled(vpnService, error, backoffDelay)
                        // Released before waiting so the device is not held awake through the
                        // backoff; the finally below releases again on every path.
                        vpnService.releaseWakeLock()

                        // Wait for the backoff delay or an earlier refresh signal
                        withTimeoutOrNull(backoffDelay) {
                            DelayedRefresh(
                                service = vpnService,
                                mode = 1,
                            ).invoke()
                        }
                    }
                } finally {
                    vpnService.releaseWakeLock()
                }
            }
        } finally {
            synchronized(vpnService.stateLock) {
                // The identity check under stateLock leaves a newer job's reference untouched.
                if (vpnService.connectJob === currentJob) {
                    vpnService.connectJob = null
                }
            }
        }
    }
}
