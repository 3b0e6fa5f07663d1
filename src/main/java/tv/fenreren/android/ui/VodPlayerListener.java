/*
 * Listens to one player session for a VideoPlayerView and turns player events into resume saves,
 * analytics calls, watchdog resets, buffering timestamps and error reports. Each handled event
 * first compares its session index with the view's current session, so callbacks from a replaced
 * player are ignored. It shares fields such as lastPositionMs, audioStartupWatchdog and
 * retryPending with the view's tick task, which reads them every second.
 */
package tv.fenreren.android.ui;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;

import android.os.SystemClock;

import app.playback.HoldTimer;
import telemetry.PlaybackTracker;

import java.util.List;

/** Player lifecycle and failure observations. */
public final class VodPlayerListener implements Player.Listener {
  public final VideoPlayerView owner;
  /**
   * The session this listener was created for; handlers act only while it equals owner.sessionId.
   */
  public final int sessionIndex;

  public VodPlayerListener(VideoPlayerView owner, int sessionIndex) {
    this.owner = owner;
    this.sessionIndex = sessionIndex;
  }

  @Override
  public final void onEvents(Player player, Player.Events events) {
    if (sessionIndex == owner.sessionId) {
      owner.updateKeepScreenOn();
    }
  }

  @Override
  public final void onIsPlayingChanged(boolean isPlaying) {
    if (sessionIndex == owner.sessionId && isPlaying) {
      owner.analytics.onResume();
    }
  }

  @Override
  public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    // Reason 1 is a seek. The position is saved and all watchdog state is cleared, since counters
    // and position jump and could otherwise look like a stall.
    if (!owner.released && sessionIndex == owner.sessionId && reason == 1) {
      owner.saveResumePosition();
      final HoldTimer startup = owner.audioStartupWatchdog;
      startup.holdStartTime = -1L;
      startup.triggered = false;
      owner.playbackStats.reset();
      owner.audioStallWatchdog.reset();
    }
  }

  @Override
  public final void onPlaybackStateChanged(int playbackState) {
    if (sessionIndex == owner.sessionId) {
      // State 2 is buffering. The start time is set only if none is set yet, so repeated buffering
      // events do not push back the 25 s fallback check in the tick task. Any other state clears
      // it to 0, which disarms that check.
      if (playbackState == 2) {
        owner.analytics.onBuffering();
        if (owner.lastPositionMs == 0L) {
          owner.lastPositionMs = SystemClock.elapsedRealtime();
        }
      } else {
        owner.lastPositionMs = 0L;
      }
      // State 4 is ended; the final position is saved before completion is recorded.
      if (playbackState == 4) {
        owner.saveResumePosition();
        owner.analytics.onCompleted();
      }
    }
  }

  @Override
  public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    final PlaybackTracker analytics = owner.analytics;
    if (sessionIndex != owner.sessionId) {
      return;
    }
    if (playWhenReady) {
      analytics.attempt.resume();
    } else {
      // The pause reason is chosen by whether the host is paused at that moment.
      analytics.onPause(owner.hostPaused ? "app_background" : "native_user_pause");
    }
  }

  @Override
  public final void onPlayerError(PlaybackException error) {
    // A late failure from a released player must not reinitialize the view.
    if (owner.released || sessionIndex != owner.sessionId) {
      return;
    }
    final int errorCode = error.errorCode;
    if (error.getCause() != null) {
      error.getCause().getClass();
    }
    // Error codes in [2000, 3000) go to the fallback first, else the player is recreated.
    if (errorCode >= 2000 && errorCode < 3000) {
      final DecoderFallback fallback = owner.decoderFallback;
      // A fallback that returns true has taken over, so nothing else is done.
      if (fallback != null && fallback.getAsBoolean()) {
        return;
      }
      // retryPending makes the tick task skip its watchdogs while set. The session is checked
      // again when the posted task runs, since it may have changed in between.
      owner.retryPending = true;
      owner.mainHandler.post(
          () -> {
            if (sessionIndex == owner.sessionId) {
              owner.reinitPlayer();
            }
          });
      return;
    }
    // Codes outside that range are reported as decoder_error without a retry.
    owner.reportInitError("decoder_error");
  }

  @Override
  public final void onTracksChanged(Tracks tracks) {
    if (sessionIndex != owner.sessionId) {
      return;
    }
    // Fires when the tracks include video (type 2) yet no video track is selected.
    if (tracks.containsType(2) && !tracks.isTypeSelected(2) && !tracks.isEmpty()) {
      owner.reportInitError("video_track_unsupported");
    }
  }

  /**
   * This and the remaining overrides have empty bodies, so these events have no effect here.
   */
  @Override
  public final void onAudioAttributesChanged(AudioAttributes audioAttributes) {}

  @Override
  public final void onAudioSessionIdChanged(int audioSessionId) {}

  @Override
  public final void onAvailableCommandsChanged(Player.Commands availableCommands) {}

  @Override
  public final void onCues(CueGroup cueGroup) {}

  @Override
  public final void onDeviceInfoChanged(DeviceInfo deviceInfo) {}

  @Override
  public final void onIsLoadingChanged(boolean isLoading) {}

  @Override
  public final void onLoadingChanged(boolean isLoading) {}

  @Override
  public final void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {}

  @Override
  public final void onMediaItemTransition(MediaItem mediaItem, int reason) {}

  @Override
  public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}

  @Override
  public final void onMetadata(Metadata metadata) {}

  @Override
  public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

  @Override
  public final void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}

  @Override
  public final void onPlayerErrorChanged(PlaybackException error) {}

  @Override
  public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

  @Override
  public final void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {}

  @Override
  public final void onPositionDiscontinuity(int reason) {}

  @Override
  public final void onRenderedFirstFrame() {}

  @Override
  public final void onRepeatModeChanged(int repeatMode) {}

  @Override
  public final void onSeekBackIncrementChanged(long seekBackIncrementMs) {}

  @Override
  public final void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {}

  @Override
  public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

  @Override
  public final void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}

  @Override
  public final void onSurfaceSizeChanged(int width, int height) {}

  @Override
  public final void onTimelineChanged(Timeline timeline, int reason) {}

  @Override
  public final void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}

  @Override
  public final void onVideoSizeChanged(VideoSize videoSize) {}

  @Override
  public final void onVolumeChanged(float volume) {}

  @Override
  public final void onCues(List cues) {}
}
