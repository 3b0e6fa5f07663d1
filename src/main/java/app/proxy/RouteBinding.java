/*
 * Immutable holder of a playback controller, its candidate server array and a VOD session. The
 * array reference is stored as given, not copied.
 */
package app.proxy;

public final class RouteBinding {

    public final PlaybackController owner;
    public final LocalProxyServer[] candidates;
    public final VodSession context;

    public RouteBinding(PlaybackController owner, LocalProxyServer[] candidates, VodSession context) {
        this.owner = owner;
        this.candidates = candidates;
        this.context = context;
    }
}
