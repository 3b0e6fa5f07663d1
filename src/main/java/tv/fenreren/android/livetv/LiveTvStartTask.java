/*
 * Forwards an activity, lease, channel and latch to one of two LiveTvActivity hand-off routines:
 * kind 0 calls handoffToDvrWithLease, and every other kind calls runHandoffToDvr.
 */
package tv.fenreren.android.livetv;

import java.util.concurrent.CountDownLatch;

public final class LiveTvStartTask implements Runnable {
    public final int kind;
    public final LiveTvActivity activity;
    public final PlaybackLease lease;
    public final Channel stream;
    public final CountDownLatch latch;

    public LiveTvStartTask(LiveTvActivity activity, PlaybackLease lease, Channel stream, CountDownLatch latch, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.lease = lease;
        this.stream = stream;
        this.latch = latch;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> LiveTvActivity.handoffToDvrWithLease(activity, lease, stream, latch);
            default -> LiveTvActivity.runHandoffToDvr(activity, lease, stream, latch);
        }
    }
}
