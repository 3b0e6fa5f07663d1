package app.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** The application context the checks below use; EasyVpnService sets it when it starts. */
@Volatile
var networkContext: Context? = null

/**
 * The network traffic leaves the device on, outside the VPN: the active network unless it is
 * the VPN, else the first other network; null with none.
 */
fun underlyingNetwork(context: Context): Network? {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
    fun usable(network: Network?): Boolean {
        // A network without capabilities, e.g. one already gone, counts as unusable.
        val caps = network?.let { cm.getNetworkCapabilities(it) } ?: return false
        return !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }
    val active = cm.activeNetwork
    // The active network is preferred. Otherwise the first non-VPN network in allNetworks order is
    // used.
    return if (usable(active)) active else cm.allNetworks.firstOrNull { usable(it) }
}

/**
 * True when the device has a usable network outside the VPN (VpnMonitorCoroutine's recovery
 * loop stops the service without one).
 */
fun hasNetworkAccess(): Boolean = networkContext?.let { underlyingNetwork(it) != null } ?: false
