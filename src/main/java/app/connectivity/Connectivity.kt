package app.connectivity

/**
 * True when the device has a usable network outside the VPN (VpnMonitorCoroutine's recovery
 * loop stops the service without one).
 */
fun hasNetworkAccess(): Boolean =
    throw UnsupportedOperationException("not yet: VPN: EasyVpnService, tunnel, local SOCKS server, monitors")
