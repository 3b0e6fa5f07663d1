/*
 * Runs a delayed seek on a LiveVlcPlayer, dropping it if the player has moved on since the seek
 * was scheduled and clamping the target to the stream length.
 */
package tv.fenreren.android.livetv;

public final class SeekTask implements Runnable {
  public final LiveVlcPlayer player;
  public final int generation, sequence;
  public final boolean wasPlaying;
  public final long targetTime;
  public SeekTask(
    LiveVlcPlayer p,
    int generation,
    final int sequence,
    boolean wasPlaying,
    long time
  ) {
    this.player           = p;
    this.generation       = generation;
    this.sequence         = sequence;
    this.wasPlaying       = wasPlaying;
    this.targetTime       = time;
  }

  @Override public final void run() {
    LiveVlcPlayer p = this.player;
    int gen          = this.generation;
    int seq =
      this.sequence;
    boolean wasPlaying = this.wasPlaying;
    long time                  = this.targetTime;

    // Skip when the player was released or a newer stream has started
    if (
        p.released ||
        !p.mediaPrepared ||
        p.pendingReload != null ||
        gen != p.playbackGeneration ||
        (seq !=
          p.surfaceAttachCount)
    ) {
      return;
    }

    long length = p.mediaPlayer.getLength(
    );
    // There is nothing to seek with an unknown length or an unseekable stream. The seek is also
    // skipped when playback was running but has stopped within 1 second of the end, for example at
    // time 59500 with length 60000.
    if (
      length <= 0 ||
        !p.mediaPlayer.isSeekable() ||
        (wasPlaying &&
          !p.mediaPlayer.isPlaying() &&
          p.mediaPlayer.getTime() +
            1000 >=
            length)
    ) {
      return;
    }

    // Clamped to the last millisecond: with length 60000, a target of 70000 becomes 59999.
    p.mediaPlayer.setTime(Math.min(time, Math.max(0, length - 1)), false);
  }
}
