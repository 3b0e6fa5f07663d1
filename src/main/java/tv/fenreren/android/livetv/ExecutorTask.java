package tv.fenreren.android.livetv;

import com.google.common.util.concurrent.SettableFuture;

/** Kind 4: on the player's executor, detaches the video output and completes the future. */
public final class ExecutorTask implements Runnable {
    public final int kind;
    public final LiveVlcPlayer player;
    public final SettableFuture future;

    public ExecutorTask(int kind, LiveVlcPlayer player, SettableFuture future) {
        this.kind = kind;
        this.player = player;
        this.future = future;
    }

    @Override
    public void run() {
        // The views are detached on the player's executor before the future completes, so anything
        // waiting on the future knows the views are free.
        player.vlcPlayer.getVLCVout().detachViews();
        future.set(null);
    }
}
