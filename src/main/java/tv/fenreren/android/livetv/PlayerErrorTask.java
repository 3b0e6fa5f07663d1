/*
 * Hands a playback failure to LiveVlcPlayer.onPlaybackFailure from a queued task, and the action
 * code (the last constructor argument) chooses how. Code 0 first checks that the session is still
 * current. Code 1 calls straight through. Any other code clears failurePending before calling.
 */
package tv.fenreren.android.livetv;

public final class PlayerErrorTask implements Runnable {
    public final int action;
    public final LiveVlcPlayer player;
    public final int generation;
    public final RuntimeException error;

    public PlayerErrorTask(LiveVlcPlayer liveVlcPlayer, int i, RuntimeException runtimeException, int i2) {
        this.action = i2;
        this.player = liveVlcPlayer;
        this.generation = i;
        this.error = runtimeException;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                LiveVlcPlayer liveVlcPlayer = this.player;
                int generation = this.generation;
                RuntimeException runtimeException = this.error;
                // A released or inactive player, a newer playback generation, or a failure already
                // held in fallbackError makes code 0 drop the error silently.
                if (!liveVlcPlayer.released && liveVlcPlayer.active && generation == liveVlcPlayer.playbackGeneration
                        && liveVlcPlayer.fallbackError == null) {
                    liveVlcPlayer.onPlaybackFailure(generation, runtimeException);
                    return;
                }
                return;
            case 1:
                this.player.onPlaybackFailure(this.generation, this.error);
                return;
            default:
                LiveVlcPlayer liveVlcPlayer2 = this.player;
                int i = this.generation;
                RuntimeException runtimeException2 = this.error;
                liveVlcPlayer2.failurePending = false;
                liveVlcPlayer2.onPlaybackFailure(i, runtimeException2);
                return;
        }
    }
}
