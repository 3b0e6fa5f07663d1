/*
 * Consumer callbacks that react for a PlaybackController to a problem with a player URL. Mode 0
 * puts the current proxy route on cooldown, then tries recovery while fewer than three attempts
 * have been made, and calls onStall when recovery is refused or the limit is reached. Any other
 * mode acts only when the controller is neither released nor cancelled and VOD is enabled. It
 * passes a label that depends on whether the route is proxied, the URL and the route state to
 * f5_2.i, then tries recovery and calls onStall if that fails.
 */
package tv.fenreren.android.ui;

import android.os.SystemClock;

import com.google.android.gms.internal.measurement.f5_2;


import java.util.function.Consumer;

import app.proxy.PlaybackController;
import app.proxy.VodSession;

public final class UrlResultConsumer implements Consumer {
    public final int mode;
    public final PlaybackController loader;

    public UrlResultConsumer(PlaybackController playbackController, int i) {
        this.mode = i;
        this.loader = playbackController;
    }

    private final void handleUrl(Object url) {
        PlaybackController ctrl = this.loader;
        String playerUrl = (String) url;
        if (!ctrl.released) {
            VodSession session = ctrl.routeState;
            synchronized (session) {
                // put the current route on a five minute cooldown
                if (session.currentProxy != null && !session.routes.isEmpty()) {
                    // Only when a proxy is in use and routes exist. The deadline uses
                    // elapsedRealtime, so wall-clock changes do not move it.
                    VodSession.cooldowns.put(session.cooldownKey(session.currentProxy), SystemClock.elapsedRealtime() + 300000L);
                }
            }
            // The post-increment lets attempts 0, 1 and 2 reach tryRecover. From the fourth call
            // on, onStall runs with no recovery; the counter rises either way.
            if (ctrl.loadAttempts++ >= 3 || !ctrl.tryRecover(playerUrl, false)) {
                if (ctrl.onStall != null) {
                    ctrl.onStall.run();
                }
            }
        }
    }

    @Override
    public final void accept(Object obj) {
        switch (this.mode) {
            case 0:
                handleUrl(obj);
                return;
            default:
                PlaybackController ctrl = this.loader;
                String playerUrl = (String) obj;
                if (!ctrl.released && !ctrl.loadCancelled) {
                    VodSession session = ctrl.routeState;
                    boolean vodEnabled;
                    synchronized (session) {
                        // Only the flag is read under the session lock; logging and recovery run
                        // after it is released.
                        vodEnabled = session.vodEnabled;
                    }
                    if (vodEnabled) {
                        f5_2.i(ctrl.routeState.isProxied() ? "cravenet_captcha" : "direct_captcha", playerUrl, ctrl.routeState);
                        if (!ctrl.tryRecover(playerUrl, false) && ctrl.onStall != null) {
                            ctrl.onStall.run();
                        }
                    }
                }
                return;
        }
    }

    public Consumer andThen(Consumer consumer) {
        // Uses the interface's default composition unchanged.
        return Consumer.super.andThen(consumer);
    }
}
