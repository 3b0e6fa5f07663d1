package tv.fenreren.android.ui;

import java.util.Collections;
import java.util.List;

import c0.d2_2;
import c0.e_2;
import c0.f0_2;
import c0.i0_2;
import c0.k0_2;
import c0.k_2;
import c0.n0_2;
import c0.o0_2;
import c0.p0_2;
import c0.q0_2;
import c0.r0_2;
import c0.s0_2;
import c0.s1_2;
import c0.t0_2;
import c0.x1_2;
import c0.z1_2;
import e0.c_2;

/**
 * Player listener that serves two roles, chosen by kind. Kind 0 keeps the subtitle view of a
 * NativeSubtitleController in step with player state, tracks and cues; any other kind only runs an
 * IndexedRunnable when the first frame is rendered. The target cast in each callback depends on
 * kind, so a wrong pairing fails with a ClassCastException on the first event that reaches a cast.
 */
public final class PlayerEventListener implements r0_2 {
    // 0: target is a NativeSubtitleController, otherwise an IndexedRunnable run on the first frame
    public final int kind;
    /**
     * Typed as Object because its class depends on kind; it is never null-checked, so callers must
     * pass a non-null target of the matching class.
     */
    public final Object target;

    public PlayerEventListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onIsLoadingChanged(boolean value) {
        // Most callbacks take no action for either kind; the empty kind checks leave every event
        // with the same shape.
        if (kind != 0) {
        }
    }

    @Override
    public void onLoadingChanged(boolean value) {
        if (kind != 0) {
        }
    }

    @Override
    public void onAvailableCommandsChanged(p0_2 commands) {
        if (kind != 0) {
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Only the subtitle role reacts to playback state.
        if (kind != 0) {
            return;
        }
        NativeSubtitleController controller = (NativeSubtitleController) target;
        // State 4 is taken as the end of playback. When the controller holds no cues of its own,
        // the subtitle view is cleared so no caption stays on screen after the end. When
        // controller.cues has entries, the view is left unchanged.
        if (state == 4 && controller.cues.isEmpty()) {
            // Gets an empty immutable list, so nothing is allocated on each end-of-playback event.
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
    public void onAudioAttributesChanged(e_2 attributes) {
        if (kind != 0) {
        }
    }

    @Override
    public void onVideoSizeChanged(d2_2 size) {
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
        // First-frame handling belongs only to the non-zero kind; kind 0 ignores it so the cast
        // below never sees a NativeSubtitleController.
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
    public void onPlayerError(final n0_2 error) {
        if (kind != 0) {
        }
    }

    @Override
    public void onPositionDiscontinuity(s0_2 oldPosition, s0_2 newPosition, int reason) {
        if (kind != 0) {
        }
    }

    @Override
    public void onPlaybackParametersChanged(o0_2 playbackParameters) {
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
    public void onTrackSelectionParametersChanged(x1_2 parameters) {
        if (kind != 0) {
        }
    }

    @Override
    public void onMediaMetadataChanged(i0_2 mediaMetadata) {
        if (kind != 0) {
        }
    }

    @Override
    public void onPlaylistMetadataChanged(i0_2 playlistMetadata) {
        if (kind != 0) {
        }
    }

    @Override
    public void onDeviceInfoChanged(k_2 deviceInfo) {
        if (kind != 0) {
        }
    }

    @Override
    public void onPlayerErrorChanged(n0_2 error) {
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
    public void onEvents(t0_2 player, q0_2 events) {
        if (kind != 0) {
        }
    }

    @Override
    public void onMediaItemTransition(f0_2 mediaItem, int reason) {
        if (kind != 0) {
        }
    }

    @Override
    public void onMetadata(k0_2 metadata) {
        if (kind != 0) {
        }
    }

    @Override
    public void onTimelineChanged(s1_2 timeline, int reason) {
        if (kind != 0) {
        }
    }

    @Override
    public void onTracksChanged(z1_2 tracks) {
        // A change in the available tracks makes the controller rebuild its track state; the other
        // kind does nothing here.
        if (kind != 0) {
            return;
        }
        ((NativeSubtitleController) target).refreshTracks();
    }

    @Override
    public void onCues(c_2 cueGroup) {
        // Only the subtitle role applies cue groups to the view.
        if (kind != 0) {
            return;
        }
        NativeSubtitleController controller = (NativeSubtitleController) target;
        // Player cues are shown only when subtitles are neither disabled nor paused, and when the
        // controller has no cues of its own. Any cues the controller holds take priority, so
        // player cues never overwrite them.
        if (!controller.subtitlesDisabled && controller.cues.isEmpty() && !controller.subtitlesPaused) {
            // Passes the cue group's list on unchanged; an empty list clears the view.
            controller.subtitleView.setCues(cueGroup.a);
        }
    }

    private void handleMetadata(k0_2 metadata) {
    }

    private void handleDeviceVolume(int volume, boolean muted) {
    }

    private void ignoreDeviceVolume(int volume, boolean muted) {
    }

    private void handlePlaybackParameters(o0_2 parameters) {
    }

    private void ignorePlaybackParameters(o0_2 parameters) {
    }

    private void handleAudioSessionId(int sessionId) {
    }

    private void ignoreAudioSessionId(int sessionId) {
    }

    private void handlePlaybackState(int state) {
    }

    private void handlePlayerError(n0_2 error) {
    }

    private void ignorePlayerError(n0_2 error) {
    }

    private void handlePlayerErrorChange(n0_2 error) {
    }

    private void ignorePlayerErrorChange(n0_2 error) {
    }

    private void handlePlayWhenReady(int reason, boolean value) {
    }

    private void ignorePlayWhenReady(int reason, boolean value) {
    }

    private void handleMediaMetadata(i0_2 metadata) {
    }

    private void ignoreMediaMetadata(i0_2 metadata) {
    }

    private void ignorePlaybackState(int state) {
    }

    private void handlePositionDiscontinuity(s0_2 oldPosition, s0_2 newPosition, int reason) {
    }

    private void handleSuppressionReason(int reason) {
    }

    private void ignorePositionDiscontinuity(s0_2 oldPosition, s0_2 newPosition, int reason) {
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

    private void handleAudioAttributes(e_2 attributes) {
    }

    private void ignoreSeekForwardIncrement(long value) {
    }

    private void ignoreAudioAttributes(e_2 attributes) {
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

    private void handleAvailableCommands(p0_2 commands) {
    }

    private void ignoreLoading(boolean value) {
    }

    private void ignoreAvailableCommands(p0_2 commands) {
    }

    private void handleSurfaceSize(int width, int height) {
    }

    private void handleCues(List cues) {
    }

    private void ignoreSurfaceSize(int width, int height) {
    }

    private void handleCueGroup(c_2 cueGroup) {
    }

    private void handleTimeline(s1_2 timeline, int reason) {
    }

    private void ignoreCues(List cues) {
    }

    private void ignoreTimeline(s1_2 timeline, int reason) {
    }

    private void handleDeviceInfo(k_2 deviceInfo) {
    }

    private void handleTrackSelectionParameters(x1_2 parameters) {
    }

    private void ignoreDeviceInfo(k_2 deviceInfo) {
    }

    private void ignoreTrackSelectionParameters(x1_2 parameters) {
    }

    private void handleEvents(t0_2 player, q0_2 events) {
    }

    private void handleTracks(z1_2 tracks) {
    }

    private void ignoreEvents(t0_2 player, q0_2 events) {
    }

    private void handleVideoSize(d2_2 size) {
    }

    private void handleIsPlaying(boolean value) {
    }

    private void ignoreVideoSize(d2_2 size) {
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

    private void handleMediaItemTransition(f0_2 mediaItem, int reason) {
    }

    private void ignoreMediaItemTransition(f0_2 mediaItem, int reason) {
    }

    private void handlePlaylistMetadata(i0_2 metadata) {
    }

    private void ignorePlaylistMetadata(i0_2 metadata) {
    }

    private void ignoreMetadata(k0_2 metadata) {
    }
}
