/*
 * Applies one player event to LiveVlcPlayer's fields. The event is tagged with the playback
 * generation it belongs to, so stale events can be dropped. The event code picks which fields
 * change, and publishState runs after every code that passes the guard, recognised or not.
 */
package tv.fenreren.android.livetv;

import playback.PlayerMessage;

public final class PlayerEventTask implements Runnable {
    public final LiveVlcPlayer player;
    public final int generation;
    public final int what;
    public final float progress;
    public final int extra;

    public PlayerEventTask(LiveVlcPlayer liveVlcPlayer, int i, int i2, float f, int i3) {
        player = liveVlcPlayer;
        generation = i;
        what = i2;
        progress = f;
        extra = i3;
    }

    @Override
    public final void run() {
        LiveVlcPlayer liveVlcPlayer = player;
        int generation = this.generation;
        // Ignore events for a released, inactive or superseded playback session, and for one that
        // failed: its error keeps the player idle until a prepare or reload clears it.
        if (liveVlcPlayer.released || !liveVlcPlayer.active || generation != liveVlcPlayer.playbackGeneration
                || liveVlcPlayer.fallbackError != null) return;

        switch (what) {
            case 258 -> liveVlcPlayer.playbackState = 2;
            case 259 -> {
                // Example: progress 99.6 stores 100 in bufferPercent but keeps the state at 2,
                // because only a raw value of at least 100 gives 3.
                liveVlcPlayer.bufferPercent = Math.round(progress);
                // A timestamp of 0 means it has not been recorded yet, so only the first
                // full-buffer event stamps bufferedAtMs.
                if (progress >= 100.0f && liveVlcPlayer.bufferedAtMs == 0L) {
                    liveVlcPlayer.bufferedAtMs = android.os.SystemClock.elapsedRealtime();
                }
                liveVlcPlayer.playbackState = progress >= 100.0f ? 3 : 2;
            }
            case 260 -> {
                liveVlcPlayer.playbackState = 3;
                liveVlcPlayer.onTracksChanged();
            }
            case 265 -> {
                // A restart is posted only when pendingRestartId matches the current stream, the
                // stream is live and reconnect is enabled. It resumes from resumePositionMs if
                // resume is on, or else from 0. Otherwise the state becomes 4 and the pending
                // restart is cleared to -1.
                if (liveVlcPlayer.pendingRestartId == liveVlcPlayer.streamId && liveVlcPlayer.liveStream
                        && liveVlcPlayer.reconnectEnabled) {
                    liveVlcPlayer.postToPlayer(new PlayerMessage(liveVlcPlayer,
                            liveVlcPlayer.resumeEnabled ? liveVlcPlayer.resumePositionMs : 0L, generation, 2));
                } else {
                    liveVlcPlayer.playbackState = 4;
                    liveVlcPlayer.pendingRestartId = -1;
                }
            }
            case 266 -> {
                // Setting fallbackError also makes this task and PlayerErrorTask's code 0 ignore
                // anything later for this session.
                liveVlcPlayer.fallbackError = new androidx.media3.common.PlaybackException("Compatibility decoder could not play the stream", null, androidx.media3.common.PlaybackException.ERROR_CODE_UNSPECIFIED);
                liveVlcPlayer.playbackState = 1;
            }
            case 274 -> {
                // Only a positive extra counts as video output, and only the first one stamps
                // firstVideoOutputAtMs.
                if (extra > 0) {
                    if (liveVlcPlayer.firstVideoOutputAtMs == 0L) {
                        liveVlcPlayer.firstVideoOutputAtMs = android.os.SystemClock.elapsedRealtime();
                    }
                    liveVlcPlayer.onVideoOutput();
                }
            }
            case 276, 278 -> liveVlcPlayer.onTracksChanged();
        }
        liveVlcPlayer.publishState();
    }
}
