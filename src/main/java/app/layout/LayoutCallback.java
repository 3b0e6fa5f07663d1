package app.layout;

/**
 * The step posted when a start-up step of the main screen ends (LauncherSetup,
 * PermissionController), e.g. the next prompt after the VPN permission was decided. Session
 * hosts keep pending callbacks in a set and remove them when they have run.
 */
public interface LayoutCallback extends Runnable {
}
