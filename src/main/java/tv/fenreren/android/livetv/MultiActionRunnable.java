/*
 * Carries an index and a flag to one of three actions picked by kind. Two of them are static live
 * TV activity methods. The third reports to an ExoPlayer's analytics collector that a renderer's
 * readiness changed.
 */
package tv.fenreren.android.livetv;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsCollector;

public final class MultiActionRunnable implements Runnable {
    public final boolean flag;
    public final int index;
    public final int kind;
    public final Object target;

    /**
     * This constructor fixes kind to 1, so it always builds the lease-check action; the
     * four-argument constructor is needed for any other kind.
     */
    public MultiActionRunnable(int index, LiveTvActivity activity, boolean flag) {
        this.kind = 1;
        this.target = activity;
        this.flag = flag;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LiveTvActivity.runFallbackManagedTs(this.index, (LiveTvActivity) this.target, this.flag);
                return;
            case 1:
                LiveTvActivity.bridgeCheckLease(this.index, (LiveTvActivity) this.target, this.flag);
                return;
            default:
                // In the default kind the target must be an ExoPlayer. The renderer type is looked
                // up from the same index, so the event names both the renderer slot and its track
                // type.
                ExoPlayer playerHolder = (ExoPlayer) this.target;
                AnalyticsCollector eventDispatcher = playerHolder.getAnalyticsCollector();
                int i = playerHolder.getRendererType(this.index);
                eventDispatcher.onRendererReadyChanged(this.index, i, this.flag);
                return;
        }
    }

    public MultiActionRunnable(Object target, int index, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.flag = flag;
    }
}
