package app.vpn;

/**
 * What the recovery loop does on a check (VpnMonitorCoroutine): STOP the service, WAIT for the
 * next check, RECONNECT, or MONITOR (restart any finished monitor jobs).
 */
public enum VpnRecoveryAction {
    STOP,
    WAIT,
    RECONNECT,
    MONITOR
}
