package app.proxy;

/** The proxied sessions; reset() drops them all after a proxy mode change (ProxyModeChangeListener). */
public final class ProxySessionRegistry {
    private ProxySessionRegistry() {
    }

    public static void reset() {
        VodSession.cooldowns.clear();
        for (Object controller : PlaybackController.instances.toArray()) {
            VodSession session = ((PlaybackController) controller).routeState;
            synchronized (session) {
                // The session goes direct until its next failure picks a route under the new mode.
                session.proxyActive = false;
                session.currentProxy = null;
                session.routes.clear();
                session.failedRoutes.clear();
                session.dedicatedAttempts = 0;
            }
        }
    }
}
