/*
 * Defers one of two calls, chosen by the constructor's kind tag. Kind 1 hands a guide search
 * result to LiveTvActivity. Kind 0 handles a bridge failure for a host on a playback controller:
 * it drops the task if it is stale, records the failure on the route state, and then either passes
 * the host to the controller's state consumer or asks the controller to recover.
 */
package app.proxy;

import com.google.android.gms.internal.measurement.f5_2;

import java.util.List;

import tv.fenreren.android.livetv.LiveTvActivity;
import tv.fenreren.android.ui.PlayerConsumer;

public final class DeferredTask implements Runnable {

    public final int kind;
    public final Object owner;
    public final Object candidates;
    public final Object session;
    public final int generation;
    public final String host;
    public final boolean userInitiated;

    public DeferredTask(PlaybackController owner, LocalProxyServer[] candidates, VodSession session, int generation, String host, boolean userInitiated) {
        this.kind = 0;
        this.owner = owner;
        this.candidates = candidates;
        this.session = session;
        this.generation = generation;
        this.host = host;
        this.userInitiated = userInitiated;
    }

    /**
     * Kind 1 reuses the session field for a String, which run() casts back to String.
     */
    public DeferredTask(LiveTvActivity owner, List candidates, String host, int generation, String session, boolean userInitiated) {
        this.kind = 1;
        this.owner = owner;
        this.candidates = candidates;
        this.host = host;
        this.generation = generation;
        this.session = session;
        this.userInitiated = userInitiated;
    }

    @Override
    public final void run() {
        if (this.kind != 0) {
            LiveTvActivity.searchEntireGuideResult((LiveTvActivity) this.owner, (List) this.candidates, this.host, this.generation, (String) this.session, this.userInitiated);
        } else {
            PlaybackController controller = (PlaybackController) this.owner;
            // Same staleness guard as the retry task: a released controller or a replaced engine
            // object means the failure no longer applies.
            if (controller.released || controller.engine != ((LocalProxyServer[]) this.candidates)[0]) {
                return;
            }

            VodSession routeState = controller.routeState;
            if (routeState != (VodSession) this.session || routeState.getRouteSwitches() != this.generation) {
                return;
            }

            // Outside native mode only hosts that isRecoverable accepts go on. In native mode
            // every host gets past this check.
            if (!controller.nativeMode && !controller.isRecoverable(this.host)) {
                return;
            }

            f5_2.i("bridge_failure", this.host, controller.routeState);
            // The failure is recorded before either branch below, so it is counted even when a
            // listener handles the host.
            controller.routeState.recordFailure(0, this.host);
            // In native mode a failure the user did not start goes to stateConsumer when one is
            // set. With no consumer, or when userInitiated is true, control falls through to
            // tryRecover.
            if (controller.nativeMode && !this.userInitiated) {
                PlayerConsumer listener = controller.stateConsumer;
                if (listener != null) {
                    listener.accept(this.host);
                    return;
                }
            }

            controller.tryRecover(this.host, false);
        }
    }
}
