/*
 * Runs one of two repeating jobs on a handler, chosen by mode. For mode 0 it shows the subtitle
 * cues active at the player position on the subtitle view and reposts itself every 150 ms. For any
 * other mode it runs stall watchdogs for a video view every 1000 ms. Each tick reads state shared
 * with the target object, compares fresh decoder counters and clocks with the values stored on the
 * previous tick, and reports a named error through the view when a check fails. Ticks stop once
 * the target is closed or released, because the job is then not reposted.
 */
package tv.fenreren.android.ui;

import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;

import app.playback.HoldTimer;
import app.playback.VideoOutputMonitor;
import tv.fenreren.android.livetv.LiveVlcPlayer;

import java.util.Collections;
import java.util.List;

/** Two periodic Runnables: subtitle cue sync (mode 0) and the playback stall watchdogs. */
public final class PlayerTickTask implements Runnable {
  /**
   * 0 selects the subtitle job with a NativeSubtitleController target; every other value selects
   * the watchdog job with a VideoPlayerView target.
   */
  public final int mode;
  public final AutoCloseable target;

  public PlayerTickTask(AutoCloseable target, int mode) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        {
          final NativeSubtitleController controller = (NativeSubtitleController) target;
          final Handler handler = controller.handler;
          // A closed controller returns without reposting, which ends the 150 ms loop.
          if (controller.closed) {
            return;
          }
          final Player player = controller.playerHolder.player.player;
          if (!controller.cues.isEmpty()) {
            final String text;
            // With no player, or in state 4 (ended), the text becomes empty, which clears any cue
            // on screen.
            if (player == null || player.getPlaybackState() == 4) {
              text = "";
            } else {
              final List cues = controller.cues;
              // The offset shifts the cue clock: at a player position of 4000 ms with an offset of
              // 500 ms, cues are matched against 3500 ms.
              final long positionMs = player.getCurrentPosition() - controller.timingOffsetMs;
              // Binary search for the first cue that starts after the current position.
              int low = 0;
              int high = cues.size();
              // The cue list must be sorted by start time. With starts 0, 1000 and 3000 and a
              // position of 1500, low ends at 2, so only indices 0 and 1 have started.
              while (low < high) {
                final int mid = (low + high) >>> 1;
                if (((SubtitleCue) cues.get(mid)).startMs <= positionMs) {
                  low = mid + 1;
                } else {
                  high = mid;
                }
              }
              // Join the still active cues among the last 20 that have started.
              final StringBuilder builder = new StringBuilder();
              // At most 20 started cues are checked, so a cue that began 21 or more cues earlier
              // is not shown even if it is still active; overlapping active cues are joined with
              // newlines.
              for (int index = Math.max(0, low - 20); index < low; index++) {
                final SubtitleCue cue = (SubtitleCue) cues.get(index);
                if (positionMs < cue.endMs) {
                  if (builder.length() > 0) {
                    builder.append('\n');
                  }
                  builder.append(cue.text);
                }
              }
              text = builder.toString();
            }
            // timingNote holds the last text shown, so the view is only updated when the text
            // changes, not on every 150 ms tick.
            if (!text.equals(controller.timingNote)) {
              controller.timingNote = text;
              // The cue is centered horizontally, 90% wide and anchored at its bottom edge; it
              // sits at 82% of the height while the player controls are fully visible and at 96.5%
              // otherwise.
              controller.subtitleView.setCues(
                  text.isEmpty()
                      ? Collections.emptyList()
                      : Collections.singletonList(
                          new Cue.Builder().setText(text).setLine(
                              (controller.playerView != null
                                      && controller.playerView.isControllerFullyVisible())
                                  ? 0.82f
                                  : 0.965f,
                              0).setLineAnchor(2).setPosition(0.5f).setPositionAnchor(1)
                              .setSize(0.9f).build()));
            }
          }
          // The task is reposted even when there are no cues, so cues loaded later are picked up.
          handler.postDelayed(this, 150L);
          return;
        }
      default:
        {
          // A released view ends the 1000 ms loop by returning without reposting.
          if (((VideoPlayerView) target).released) {
            return;
          }
          final long elapsed = SystemClock.elapsedRealtime();
          final VideoPlayerView view = (VideoPlayerView) target;
          final Player player = view.player;
          // With no player, or while a retry is pending, all checks are skipped, but
          // lastActivityMs is still refreshed and the tick is reposted.
          if (player != null && !view.retryPending) {
            // autonomousLiveVlc exempts the player from the no-video countdown and timeout below.
            final boolean autonomousLiveVlc =
                player instanceof LiveVlcPlayer && ((LiveVlcPlayer) player).autonomousLiveVlc;
            watchdogs:
            {
              // Players other than ExoPlayer get no counter checks; their watchdog state is
              // cleared on each tick so nothing stale carries over.
              if (!(player instanceof ExoPlayer)) {
                final HoldTimer startup = view.audioStartupWatchdog;
                startup.holdStartTime = -1L;
                startup.triggered = false;
                view.playbackStats.reset();
                view.audioStallWatchdog.reset();
              } else {
                final ExoPlayer exo = (ExoPlayer) player;
                final ExoPlayer impl = exo;
                // vout is read from the audio decoder counters, and audio, below, from the video
                // decoder counters; either can be null.
                final DecoderCounters vout = impl.getAudioDecoderCounters();
                if (vout != null) {
                  synchronized (vout) {
                  }
                }
                final DecoderCounters audio = impl.getVideoDecoderCounters();
                if (audio != null) {
                  // ensureUpdated makes the counter fields read below reflect the latest writes
                  // from the playback thread.
                  audio.ensureUpdated();
                }
                final View output = view.playerView.getVideoSurfaceView();
                // The surface counts as alive only when it is shown with a nonzero size and, for a
                // SurfaceView, has a valid Surface or, for a TextureView, is available.
                boolean surfaceAlive = output != null
                    && output.isShown()
                    && output.getWidth() > 0
                    && output.getHeight() > 0;
                if (output instanceof SurfaceView) {
                  surfaceAlive &= ((SurfaceView) output).getHolder().getSurface().isValid();
                } else if (output instanceof TextureView) {
                  surfaceAlive &= ((TextureView) output).isAvailable();
                }
                final Format videoSeed = impl.getVideoFormat();
                final boolean outputCandidate;
                // Both flags need the view shown and not host-paused, a live surface, isPlaying,
                // state 3 (ready), no player error, and a video format without DRM init data with
                // a video track (type 2) selected. outputCandidate also needs 2000 ms buffered and
                // an audio track (type 1) selected.
                if (!view.hostPaused
                    && view.isShown()
                    && surfaceAlive
                    && player.isPlaying()
                    && impl.getPlaybackState() == 3) {
                  outputCandidate = impl.getPlayerError() == null
                      && impl.getTotalBufferedDuration() >= 2000L
                      && videoSeed != null
                      && videoSeed.drmInitData == null
                      && impl.getCurrentTracks().isTypeSelected(2)
                      && impl.getCurrentTracks().isTypeSelected(1);
                } else {
                  outputCandidate = false;
                }
                final boolean playingForStall;
                if (!view.hostPaused
                    && view.isShown()
                    && surfaceAlive
                    && player.isPlaying()
                    && impl.getPlaybackState() == 3) {
                  playingForStall = impl.getPlayerError() == null
                      && videoSeed != null
                      && videoSeed.drmInitData == null
                      && impl.getCurrentTracks().isTypeSelected(2);
                } else {
                  playingForStall = false;
                }
                // When the clock stall watchdog returns true, playback_clock_stalled is reported
                // and the output and startup checks are skipped for this tick.
                if (view.audioStallWatchdog.update(
                    elapsed, playingForStall, impl.getCurrentPosition(),
                    audio == null ? 0 : audio.renderedOutputBufferCount, impl.getTotalBufferedDuration())) {
                  impl.getCurrentPosition();
                  view.reportInitError("playback_clock_stalled");
                } else {
                  final VideoOutputMonitor stats = view.playbackStats;
                  final int audioSkip = audio == null ? 0 : audio.decoderInitCount;
                  final int audioRender = audio == null ? 0 : audio.queuedInputBufferCount;
                  final int queuedFrames = audio == null ? 0 : audio.renderedOutputBufferCount;
                  final int presentedFrames = vout == null ? 0 : vout.renderedOutputBufferCount;
                  // Once stalled is set, this monitor does nothing until playbackStats is reset,
                  // so video_output_stalled is reported at most once per reset.
                  if (!stats.stalled) {
                    // Tracking needs outputCandidate, at least 4 queued input buffers and a
                    // presented frame. Otherwise every stored field goes to -1, so the next
                    // qualifying tick opens a fresh window.
                    if (outputCandidate && audioRender >= 4 && presentedFrames > 0) {
                      // Counters went backwards or time jumped: start a new observation window.
                      if (stats.lastUpdateMs > elapsed
                          || stats.lastAudioSkip != audioSkip
                          || queuedFrames < stats.lastQueuedFrames
                          || presentedFrames < stats.lastPresentedFrames
                          || audioRender < stats.lastAudioRender) {
                        stats.lastUpdateMs = -1L;
                        stats.lastPresentChangeMs = -1L;
                        stats.windowStartMs = -1L;
                        stats.lastQueueChangeMs = -1L;
                        stats.lastAudioSkip = -1;
                        stats.lastAudioRender = -1;
                        stats.lastPresentedFrames = -1;
                        stats.lastQueuedFrames = -1;
                      }
                      // A new window stamps all three times with the current time, so a stall
                      // needs a further 6 s without change.
                      if (stats.windowStartMs < 0L) {
                        stats.lastQueueChangeMs = elapsed;
                        stats.windowStartMs = elapsed;
                        stats.lastPresentChangeMs = elapsed;
                      }
                      // Any change in queuedFrames counts, while presentedFrames counts only when
                      // it increases.
                      if (queuedFrames != stats.lastQueuedFrames) {
                        stats.lastQueueChangeMs = elapsed;
                      }
                      if (presentedFrames > stats.lastPresentedFrames) {
                        stats.lastPresentChangeMs = elapsed;
                      }
                      stats.lastUpdateMs = elapsed;
                      stats.lastAudioSkip = audioSkip;
                      stats.lastAudioRender = audioRender;
                      stats.lastQueuedFrames = queuedFrames;
                      stats.lastPresentedFrames = presentedFrames;
                      // Stalls are only judged within the first 30 s of a window.
                      if (elapsed - stats.windowStartMs <= 30000L) {
                        // If presented frames have not grown for over 2 s, the queue timer
                        // restarts, so only a queue stuck for 6 s while frames still advance is a
                        // stall. Example: frames are rising and the queued count has been fixed
                        // since 10000 ms; at 16000 ms the gap is 6000, so stalled is set and the
                        // block is left.
                        if (elapsed - stats.lastPresentChangeMs > 2000L) {
                          stats.lastQueueChangeMs = elapsed;
                        } else if (elapsed - stats.lastQueueChangeMs >= 6000L) {
                          stats.stalled = true;
                          impl.getCurrentPosition();
                          view.reportInitError("video_output_stalled");
                          // Leaving the block skips the first-frame and audio startup checks but
                          // still runs the resume save and the timeouts below.
                          break watchdogs;
                        }
                      }
                    } else {
                      stats.lastUpdateMs = -1L;
                      stats.lastPresentChangeMs = -1L;
                      stats.windowStartMs = -1L;
                      stats.lastQueueChangeMs = -1L;
                      stats.lastAudioSkip = -1;
                      stats.lastAudioRender = -1;
                      stats.lastPresentedFrames = -1;
                      stats.lastQueuedFrames = -1;
                    }
                  }
                  final Format audioSeed = impl.getAudioFormat();
                  final boolean playing =
                      !view.hostPaused && view.frameRendered && player.isPlaying();
                  // Decoder type 0 only. Once the position passes the start by over 500 ms while
                  // playing and, when an audio track is selected, vout has rendered a buffer, the
                  // build fingerprint is stored with software set to true. firstFrameSeen limits
                  // this to once per view.
                  if (view.decoderType == 0 && !view.firstFrameSeen && playing
                      && impl.getCurrentPosition() > view.startPositionMs + 500L
                      && (!impl.getCurrentTracks().isTypeSelected(1) || vout != null && vout.renderedOutputBufferCount > 0)) {
                    view.firstFrameSeen = true;
                    view.activity.getSharedPreferences("vod_decoder_preference_v1", 0)
                        .edit()
                        .putString("firmware", Build.FINGERPRINT)
                        .putBoolean("software", true)
                        .apply();
                  }
                  // Audio startup is only watched for audio/mp4a-latm streams that are playing
                  // with at least 2000 ms buffered.
                  final boolean audioStarted = playing && impl.getTotalBufferedDuration() >= 2000L
                      && audioSeed != null
                      && "audio/mp4a-latm".equals(audioSeed.sampleMimeType);
                  final HoldTimer startup = view.audioStartupWatchdog;
                  // The startup timer gets the queued input and rendered output counts from vout;
                  // when it returns true, audio_startup_stalled is reported.
                  if (startup.update(
                      vout == null ? 0 : vout.queuedInputBufferCount, vout == null ? 0 : vout.renderedOutputBufferCount, elapsed, audioStarted)) {
                    view.reportInitError("audio_startup_stalled");
                  }
                }
              }
            }
            // Save the resume position every 5 seconds.
            if (elapsed - view.lastSeekMs >= 5000L) {
              view.saveResumePosition();
              view.lastSeekMs = elapsed;
              view.player.getCurrentPosition();
              view.player.getPlaybackState();
            }
            // Until a frame is rendered, each tick takes the time since the last tick, capped at
            // 2000 ms, off the budget. Ticks 1000 ms apart cost 1000 ms each, while a 9000 ms gap
            // costs only 2000 ms.
            if (!view.hostPaused && !view.frameRendered && !autonomousLiveVlc && view.player.getPlayWhenReady()) {
              view.stallTimeoutMs -= Math.min(2000L, elapsed - view.lastActivityMs);
            }
            // With the budget used up, the decoder fallback gets the first chance;
            // no_video_timeout is reported only if there is no fallback or it returns false. This
            // repeats on every tick while the budget stays at or below zero.
            if (!view.hostPaused && !view.frameRendered && !autonomousLiveVlc && view.player.getPlayWhenReady()
                && view.stallTimeoutMs <= 0L) {
              final DecoderFallback fallback = view.decoderFallback;
              if (fallback == null || !fallback.getAsBoolean()) {
                view.reportInitError("no_video_timeout");
              }
            }
            // Buffering for 25 seconds after the first frame gives the fallback a chance.
            if (!view.hostPaused && view.frameRendered && view.player.getPlayWhenReady()) {
              // lastPositionMs holds the time buffering began, set and cleared by the player
              // listener; 0 means not buffering.
              final long bufferingSinceMs = view.lastPositionMs;
              if (bufferingSinceMs > 0L && elapsed - bufferingSinceMs >= 25000L) {
                // Moving the mark to now means the fallback is tried again only after another 25 s
                // of buffering.
                view.lastPositionMs = elapsed;
                final DecoderFallback fallback = view.decoderFallback;
                if (fallback != null) {
                  fallback.getAsBoolean();
                }
              }
            }
          }
          // Refreshed on every tick, including skipped ones, so the countdown above measures only
          // the gap since the previous tick.
          view.lastActivityMs = elapsed;
          view.mainHandler.postDelayed(this, 1000L);
          return;
        }
    }
  }
}
