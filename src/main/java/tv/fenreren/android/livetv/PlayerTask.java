/*
 * Runnable with two jobs, chosen by kind. Kind 0 restarts playback on a LiveVlcPlayer once its
 * pending output stop has finished, and kind 1 hands a section load back to
 * LiveTvActivity.loadFastSectionAt. The four generic fields hold the constructor arguments for
 * whichever kind was built.
 */
package tv.fenreren.android.livetv;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Objects;
import java.util.concurrent.Executor;

import androidx.media3.common.MediaItem;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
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

  public PlayerTask(LiveVlcPlayer player, MediaItem item, int generation,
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
      MediaItem item = (MediaItem) value;
      int generation = id;
      long startAtMs = timestamp;
      // Identity check: if another item has become current since this task was queued, the restart
      // is dropped.
      if (player.currentItem != item) {
        return;
      }
      try {
        // Blocks the running thread until the stop completes; a failed stop is reported with this
        // task's generation, and playback is not resumed.
        player.stopFuture.get();
      } catch (Exception error) {
        player.onPlaybackError(generation, new IllegalStateException(
            "VLC output stop failed", error));
        return;
      }
      // A negative startAtMs means no start position, and a seek that is already pending is kept
      // rather than overwritten.
      if ((startAtMs >= 0L) && (player.seekPendingMs < 0L)) {
        player.seekPendingMs = startAtMs;
      }
      ListenableFuture play = player.submit(new PlayerAction(player, 3));
      PlayCallback callback = new PlayCallback(generation, player);
      Handler handler = player.handler;
      Objects.requireNonNull(handler);
      // Routes the play result callback onto the player's handler thread.
      Executor executor = handler::post;
      Futures.addCallback(play, callback, executor);
      player.lastPositionMs = player.progressPositionMs = player.positionMs;
      // The start deadline is 10 s from now on the elapsed-realtime clock.
      player.startDeadlineMs = SystemClock.elapsedRealtime() + 10000L;
      return;
    }
    LiveTvActivity.loadFastSectionAt((LiveTvActivity) target, id,
        (ChannelSection) value, timestamp);
  }
}
