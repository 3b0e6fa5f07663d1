/*
 * Holds a snapshot taken when it was scheduled and, when run, recovers a LiveVlcPlayer by
 * restarting only its decoder or by reopening the stream.
 */
package tv.fenreren.android.livetv;

public final class PlaybackWatchdog implements Runnable {
    public final LiveVlcPlayer video;
    public final int generation;
    public final boolean suppressed;
    public final long nowMs;
    public final long lastMs;
    public final int position;

    public PlaybackWatchdog(LiveVlcPlayer video,
                                 int generation, boolean suppressed, long nowMs, long lastMs,
                                 int position) {
        this.video = video;
        this.generation = generation;
        this.suppressed = suppressed;
        this.nowMs = nowMs;
        this.lastMs = lastMs;
        this.position = position;
    }

    @Override
    public void run() {
        // Stale runs stop here: a released or unprepared player, a newer playback generation or a
        // suppressed snapshot.
        if (video.released || !video.mediaPrepared) return;
        if (generation != video.playbackGeneration) return;
        if (suppressed) return;
        boolean decoderStopped = video.recoverySession == video.session && video.surfaceReady && video.started;
        // With nowMs 5000, lastMs 3500 gives 4500 < 5000 and restarts the decoder, while lastMs
        // 4200 leads to a reopen; when nowMs is not positive, a negative position decides.
        if (decoderStopped && (nowMs > 0 ? lastMs + 1000 < nowMs : position < 0)) {
            video.restartDecoder();
        } else {
            video.playbackState = 4;
            video.recoverySession = -1;
            video.reopenStream();
        }
    }
}
