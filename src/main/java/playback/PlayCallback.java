package playback;

import com.google.common.util.concurrent.FutureCallback;

import tv.fenreren.android.livetv.LiveVlcPlayer;

/**
 * The result of a queued VLC play for one playback generation: success needs nothing more; a
 * failure is reported as a playback error of that generation (the player drops stale ones).
 */
public final class PlayCallback implements FutureCallback<Object> {
    public final int generation;
    public final LiveVlcPlayer player;

    public PlayCallback(int generation, LiveVlcPlayer player) {
        this.generation = generation;
        this.player = player;
    }

    /**
     * Empty on purpose: the result value is not used, and success needs no follow-up.
     */
    @Override
    public void onSuccess(Object result) {
    }

    @Override
    public void onFailure(Throwable error) {
        // The generation goes with the error so the player can drop a replaced playback's failure.
        // The VLC failure stays as the cause.
        player.onPlaybackError(generation, new IllegalStateException("VLC play failed", error));
    }
}
