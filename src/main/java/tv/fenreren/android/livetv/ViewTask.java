/*
 * Runnable posted to run later on behalf of either LiveTvActivity or PlayerDiagnosticsBridge, with
 * the constructor used fixing kind. Kind 0 forwards a provider failure to the activity. Kind 1
 * delivers a player signal, dropping it if the bridge was destroyed or has moved to another
 * generation, and may then pass it to the playback controller for logging and recovery.
 */
package tv.fenreren.android.livetv;

import tv.fenreren.android.ui.PlayerDiagnosticsBridge;
import tv.fenreren.android.ui.ResultBiConsumer;
import app.proxy.PlaybackController;
import app.proxy.StreamProxy;

public final class ViewTask implements Runnable {
    public final int index;
    public final int kind;
    public final Object target;
    public final Object payload;
    public final int count;
    public final boolean flag;

    /**
     * Kind 0: the index, incident record, count and flag go straight to handleProviderFailureAt.
     */
    public ViewTask(LiveTvActivity activity, int i, IncidentRecord incidentRecord, int i2, boolean z) {
        this.kind = 0;
        this.target = activity;
        this.index = i;
        this.payload = incidentRecord;
        this.count = i2;
        this.flag = z;
    }

    /**
     * Kind 1: index is the bridge generation at posting time, payload is the signal string, count
     * is its value, and flag says whether the consumer callback is told.
     */
    public ViewTask(PlayerDiagnosticsBridge playerDiagnosticsBridge, int i, boolean z, String str, int i2) {
        this.kind = 1;
        this.target = playerDiagnosticsBridge;
        this.index = i;
        this.flag = z;
        this.payload = str;
        this.count = i2;
    }


    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LiveTvActivity.handleProviderFailureAt((LiveTvActivity) this.target, this.index, (IncidentRecord) this.payload, this.count, this.flag);
                return;
            default:
                PlayerDiagnosticsBridge playerDiagnosticsBridge = (PlayerDiagnosticsBridge) this.target;
                int generation = this.index;
                boolean notify = this.flag;
                String signal = (String) this.payload;
                int value = this.count;
                // The generation check drops signals queued before the bridge moved on, so a stale
                // task cannot act on a newer player.
                if (!playerDiagnosticsBridge.destroyed && generation == playerDiagnosticsBridge.generation) {
                    if (notify) {
                        ResultBiConsumer callback = playerDiagnosticsBridge.quaternaryCallback;
                        if (callback != null) {
                            callback.accept(signal, value);
                        }
                    }
                    PlaybackController playbackController = (PlaybackController) playerDiagnosticsBridge.failureListener.listener;
                    // In native mode the controller is skipped entirely, with no logging and no
                    // recovery.
                    if (!playbackController.nativeMode) {
                        com.google.android.gms.internal.measurement.f5_2.i("player_signal", signal, playbackController.routeState);
                        // Recovery runs only when isAllowedHost accepts the signal and
                        // StreamProxy.isValidEndpoint accepts it with 443. false is passed as
                        // tryRecover's second argument.
                        if (playbackController.isAllowedHost(signal) && StreamProxy.isValidEndpoint(443, signal)) {
                            playbackController.tryRecover(signal, false);
                        }
                    }
                }
                return;
        }
    }
}
