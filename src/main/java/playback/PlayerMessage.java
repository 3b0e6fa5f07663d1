package playback;

import tv.fenreren.android.livetv.LiveTvActivity;
import tv.fenreren.android.livetv.LiveVlcPlayer;

/**
 * Kind 2: restarts an ended live stream at {@code positionMs} (0 when resume is off) for playback
 * generation {@code generation} (VLC event 265 with a pending restart).
 */
public final class PlayerMessage implements Runnable {
    public final LiveVlcPlayer player;
    public final long positionMs;
    public final int generation;
    public final int kind;

    public PlayerMessage(LiveVlcPlayer player, long positionMs, int generation, int kind) {
        this.player = player;
        this.positionMs = positionMs;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void run() {
        // A release or a newer media since the end event makes this restart stale.
        if (player.released || generation != player.playbackGeneration) {
            return;
        }
        // The pending restart id is cleared first, so no restart is treated as outstanding once
        // this one runs.
        player.pendingRestartId = -1;
        // Stopping before play restarts the ended stream rather than resuming it.
        player.mediaPlayer.stop();
        player.mediaPlayer.play();
        // A seek happens only for a positive position. With 0 (resume off) the stream plays from
        // its start.
        if (positionMs > 0L) {
            player.mediaPlayer.setTime(positionMs, false);
        }
    }
}
