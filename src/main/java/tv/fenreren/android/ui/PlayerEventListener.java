/*
 * Adapts Media3 player events to two kinds of owner. For kind 0 it keeps a
 * NativeSubtitleController's subtitle view in step with the player. Track changes trigger a
 * refresh, cue groups are shown unless the controller is disabled, paused or holds its own cues,
 * and the end of playback clears the view when the controller holds no cues. For any other kind,
 * only the first rendered frame matters, and it runs the stored IndexedRunnable. Only these four
 * callbacks have bodies that act.
 */
package tv.fenreren.android.ui;

import java.util.Collections;
import java.util.List;

import androidx.media3.common.VideoSize;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.CueGroup;

public final class PlayerEventListener implements Player.Listener {
    // 0: target is a NativeSubtitleController, otherwise an IndexedRunnable run on the first frame
    public final int kind;
    /**
     * Cast on each relevant event to the type that kind implies. A wrong pairing throws
     * ClassCastException only when the first matching event arrives, not at construction.
     */
    public final Object target;

    /**
     * Both fields are final, so one instance serves one owner for its whole lifetime.
     */
    public PlayerEventListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onIsLoadingChanged(boolean value) {
        if (kind != 0) {
        }
    }

    @Override
    public void onLoadingChanged(boolean value) {
        if (kind != 0) {
        }
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands commands) {
        if (kind != 0) {
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (kind != 0) {
            return;
        }
        NativeSubtitleController controller = (NativeSubtitleController) target;
        // State 4 is Player.STATE_ENDED; clearing then removes a player cue left on screen. A
        // non-empty controller.cues makes both this method and onCues leave the view alone.
        if (state == 4 && controller.cues.isEmpty()) {
            controller.subtitleView.setCues(Collections.emptyList());
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (kind != 0) {
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int suppressionReason) {
        if (kind != 0) {
        }
    }

    @Override
    public void onIsPlayingChanged(boolean value) {
        if (kind != 0) {
        }
    }

    @Override
    public void onVolumeChanged(float volume) {
        if (kind != 0) {
        }
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean enabled) {
        if (kind != 0) {
        }
    }

    @Override
    public void onAudioSessionIdChanged(int sessionId) {
        if (kind != 0) {
        }
    }

    @Override
    public void onAudioAttributesChanged(AudioAttributes attributes) {
        if (kind != 0) {
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize size) {
        if (kind != 0) {
        }
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        if (kind != 0) {
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        // Kind 0 ignores the first frame. Any other kind runs its IndexedRunnable, which passes
        // the stored value to VideoPlayerView.onFrameRendered.
        if (kind == 0) {
            return;
        }
        ((IndexedRunnable) target).run();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        if (kind != 0) {
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        if (kind != 0) {
        }
    }

    @Override
    public void onPlayerError(final PlaybackException error) {
        if (kind != 0) {
        }
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        if (kind != 0) {
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        if (kind != 0) {
        }
    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        if (kind != 0) {
        }
    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        if (kind != 0) {
        }
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        if (kind != 0) {
        }
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        if (kind != 0) {
        }
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        if (kind != 0) {
        }
    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata playlistMetadata) {
        if (kind != 0) {
        }
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        if (kind != 0) {
        }
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
        if (kind != 0) {
        }
    }

    @Override
    public void onPlayerStateChanged(boolean shouldPlay, int playbackState) {
        if (kind != 0) {
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        if (kind != 0) {
        }
    }

    @Override
    public void onCues(List cues) {
        if (kind != 0) {
        }
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        if (kind != 0) {
        }
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        if (kind != 0) {
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {
        if (kind != 0) {
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        if (kind != 0) {
        }
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        if (kind != 0) {
            return;
        }
        ((NativeSubtitleController) target).refreshTracks();
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        if (kind != 0) {
            return;
        }
        NativeSubtitleController controller = (NativeSubtitleController) target;
        // Player cues reach the view only while all three checks pass. A cue group that arrives
        // while subtitles are paused is dropped, not queued, so after resuming the view shows the
        // next group that arrives.
        if (!controller.disabled && controller.cues.isEmpty() && !controller.subtitlesPaused) {
            controller.subtitleView.setCues(cueGroup.cues);
        }
    }

    private void handleMetadata(Metadata metadata) {
    }

    private void handleDeviceVolume(int volume, boolean muted) {
    }

    private void ignoreDeviceVolume(int volume, boolean muted) {
    }

    private void handlePlaybackParameters(PlaybackParameters parameters) {
    }

    private void ignorePlaybackParameters(PlaybackParameters parameters) {
    }

    private void handleAudioSessionId(int sessionId) {
    }

    private void ignoreAudioSessionId(int sessionId) {
    }

    private void handlePlaybackState(int state) {
    }

    private void handlePlayerError(PlaybackException error) {
    }

    private void ignorePlayerError(PlaybackException error) {
    }

    private void handlePlayerErrorChange(PlaybackException error) {
    }

    private void ignorePlayerErrorChange(PlaybackException error) {
    }

    private void handlePlayWhenReady(int reason, boolean value) {
    }

    private void ignorePlayWhenReady(int reason, boolean value) {
    }

    private void handleMediaMetadata(MediaMetadata metadata) {
    }

    private void ignoreMediaMetadata(MediaMetadata metadata) {
    }

    private void ignorePlaybackState(int state) {
    }

    private void handlePositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    private void handleSuppressionReason(int reason) {
    }

    private void ignorePositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    private void handleFirstFrame() {
    }

    private void ignoreSuppressionReason(int reason) {
    }

    private void handleRepeatMode(int repeatMode) {
    }

    private void handleSeekBackIncrement(long value) {
    }

    private void ignoreSeekBackIncrement(long value) {
    }

    private void handleSeekForwardIncrement(long value) {
    }

    private void handleAudioAttributes(AudioAttributes attributes) {
    }

    private void ignoreSeekForwardIncrement(long value) {
    }

    private void ignoreAudioAttributes(AudioAttributes attributes) {
    }

    private void handleIsLoading(boolean value) {
    }

    private void ignoreRepeatMode(int repeatMode) {
    }

    private void ignoreIsLoading(boolean value) {
    }

    private void handleDiscontinuityReason(int reason) {
    }

    private void handleLoading(boolean value) {
    }

    private void handleAvailableCommands(Player.Commands commands) {
    }

    private void ignoreLoading(boolean value) {
    }

    private void ignoreAvailableCommands(Player.Commands commands) {
    }

    private void handleSurfaceSize(int width, int height) {
    }

    private void handleCues(List cues) {
    }

    private void ignoreSurfaceSize(int width, int height) {
    }

    private void handleCueGroup(CueGroup cueGroup) {
    }

    private void handleTimeline(Timeline timeline, int reason) {
    }

    private void ignoreCues(List cues) {
    }

    private void ignoreTimeline(Timeline timeline, int reason) {
    }

    private void handleDeviceInfo(DeviceInfo deviceInfo) {
    }

    private void handleTrackSelectionParameters(TrackSelectionParameters parameters) {
    }

    private void ignoreDeviceInfo(DeviceInfo deviceInfo) {
    }

    private void ignoreTrackSelectionParameters(TrackSelectionParameters parameters) {
    }

    private void handleEvents(Player player, Player.Events events) {
    }

    private void handleTracks(Tracks tracks) {
    }

    private void ignoreEvents(Player player, Player.Events events) {
    }

    private void handleVideoSize(VideoSize size) {
    }

    private void handleIsPlaying(boolean value) {
    }

    private void ignoreVideoSize(VideoSize size) {
    }

    private void ignoreIsPlaying(boolean value) {
    }

    private void handleVolume(float volume) {
    }

    private void handleShuffleMode(boolean value) {
    }

    private void ignoreVolume(float volume) {
    }

    private void ignoreShuffleMode(boolean value) {
    }

    private void handleSkipSilence(boolean value) {
    }

    private void ignoreSkipSilence(boolean value) {
    }

    private void handleMaxSeekToPrevious(long value) {
    }

    private void ignoreMaxSeekToPrevious(long value) {
    }

    private void handleMediaItemTransition(MediaItem mediaItem, int reason) {
    }

    private void ignoreMediaItemTransition(MediaItem mediaItem, int reason) {
    }

    private void handlePlaylistMetadata(MediaMetadata metadata) {
    }

    private void ignorePlaylistMetadata(MediaMetadata metadata) {
    }

    private void ignoreMetadata(Metadata metadata) {
    }
}
