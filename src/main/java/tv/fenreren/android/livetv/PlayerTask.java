package tv.fenreren.android.livetv;

import android.os.Handler;
import android.os.SystemClock;

import j$.util.Objects;
import playback.PlayCallback;

/**
 * Runnable that either restarts VLC playback after the output stop
 * completes, or loads a section in the activity, depending on its kind.
 */
public final class PlayerTask implements Runnable {
  public final int kind;
  public final Object target;
  public final Object value;
  public final int id;
  public final long timestamp;

  /**
   * Kind 0 restarts playback for a queued item; generation tags callbacks so stale results can be
   * told apart.
   */
  public PlayerTask(LiveVlcPlayer player, c0.f0_2 item, int generation,
      long startAtMs) {
    kind = 0;
    target = player;
    value = item;
    id = generation;
    timestamp = startAtMs;
  }

  public PlayerTask(LiveTvActivity activity, int generation,
      ChannelSection section, long uptime) {
    kind = 1;
    target = activity;
    id = generation;
    value = section;
    timestamp = uptime;
  }

  @Override
  public void run() {
    if (kind == 0) {
      LiveVlcPlayer player = (LiveVlcPlayer) target;
      c0.f0_2 item = (c0.f0_2) value;
      int generation = id;
      long startAtMs = timestamp;
      // A newer item replaced this one while waiting, so this restart is dropped.
      if (player.currentItem != item) {
        return;
      }
      try {
        // Blocks the running thread until the output stop finishes; play must not start before
        // then.
        player.stopFuture.get();
      } catch (Exception error) {
        player.onPlaybackError(generation, new IllegalStateException(
            "VLC output stop failed", error));
        return;
      }
      // A negative start means no seek, and an already pending seek is not overwritten.
      if ((startAtMs >= 0L) && (player.seekPendingMs < 0L)) {
        player.seekPendingMs = startAtMs;
      }
      x4.n_2 play = player.submit(new PlayerAction(player, 3));
      PlayCallback callback = new PlayCallback(generation, player);
      Handler handler = player.handler;
      Objects.requireNonNull(handler);
      c0.z0_2 executor = new c0.z0_2(1, handler);
      play.a(new x4.r_2(0, play, callback), executor);
      player.lastPositionMs = player.progressPositionMs = player.positionMs;
      // Playback must report progress within 10 seconds of this point.
      player.startDeadlineMs = SystemClock.elapsedRealtime() + 10000L;
      return;
    }
    LiveTvActivity.loadFastSectionAt((LiveTvActivity) target, id,
        (ChannelSection) value, timestamp);
  }
}
