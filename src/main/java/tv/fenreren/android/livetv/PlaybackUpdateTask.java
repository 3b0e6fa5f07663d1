/*
 * Applies one sampled snapshot of VLC playback to LiveVlcPlayer: video size, track selection,
 * decode statistics and playback time. The snapshot fields are captured when the task is built and
 * used in run, which acts only when the player is live and the snapshot's generation is current.
 * From them it re-enables a stalled video track, latches first-event timestamps, finishes or
 * abandons a resume after a surface change, and schedules an AudioTrackSwitcher when playback time
 * drifts from the wall clock. In the normal path it ends with player.updateState.
 */
package tv.fenreren.android.livetv;

import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Iterator;

import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import org.videolan.libvlc.interfaces.IMedia;
import app.playback.CodecSupport;

public final class PlaybackUpdateTask implements Runnable {

    public final LiveVlcPlayer player;
    public final int generation;
    public final long time;
    public final VideoSize bufferState;
    public final Tracks trackInfo;
    public final int videoIndex;
    public final IMedia.Stats stats;
    public final int pass;
    public final boolean restartRequested;
    public final long sampleTime;
    public final int trackIndex;
    public final ArrayList tracks;

    public PlaybackUpdateTask(LiveVlcPlayer player, int generation, long time, VideoSize bufferState, Tracks trackInfo, int videoIndex, IMedia.Stats stats, int pass, boolean restartRequested, long sampleTime, int trackIndex, ArrayList tracks) {
        this.player = player;
        this.generation = generation;
        this.time = time;
        this.bufferState = bufferState;
        this.trackInfo = trackInfo;
        this.videoIndex = videoIndex;
        this.stats = stats;
        this.pass = pass;
        this.restartRequested = restartRequested;
        this.sampleTime = sampleTime;
        this.trackIndex = trackIndex;
        this.tracks = tracks;
    }

    @Override
    public final void run() {
        LiveVlcPlayer player = this.player;
        int generation = this.generation;
        long time = this.time;
        VideoSize bufferState = this.bufferState;
        Tracks trackInfo = this.trackInfo;
        int videoIndex = this.videoIndex;
        IMedia.Stats stats = this.stats;
        int pass = this.pass;
        boolean restartRequested = this.restartRequested;
        long sampleTime = this.sampleTime;
        int trackIndex = this.trackIndex;
        ArrayList tracks = this.tracks;
        // Both flags are cleared before the staleness check, so they are reset even when the rest
        // of the update is skipped.
        player.updatePending = player.compatDecodeStarted = false;
        // A snapshot from an earlier playback generation, or one that arrives after release or
        // before start, changes nothing further.
        if (!player.released && player.started && generation == player.playbackGeneration) {
            long now = SystemClock.elapsedRealtime();
            boolean fitToParent = player.fitToParent;
            if (fitToParent && time > 0) {
                player.reportedTime = time;
            }
            // The size is adopted only while it is still unknown, so the first positive width
            // sticks.
            if ((fitToParent || player.keepVideoSize) && player.videoSize.width <= 0 && bufferState.width > 0) {
                player.videoSize = bufferState;
            }
            // Track type 2 is video.
            if (now >= player.nextCheckTime || trackInfo.isTypeSelected(2)) {
                // Video counts as wanted unless its type is disabled or an override selects no
                // video track.
                boolean surface = !player.trackSelection.disabledTrackTypes.contains(2);
                Iterator<TrackSelectionOverride> listIterator = player.trackSelection.overrides.values().iterator();
                while (listIterator.hasNext()) {
                    TrackSelectionOverride override = listIterator.next();
                    if (override.mediaTrackGroup.type == 2 && override.trackIndices.isEmpty()) {
                        surface = false;
                    }
                }
                // good records whether the current output target has a usable surface; a target of
                // any other type, including null, counts as unusable.
                Object vo = player.videoOutputTarget;
                boolean good = true;
                if (vo instanceof SurfaceView) {
                    SurfaceHolder sh = ((SurfaceView) vo).getHolder();
                    good = sh.getSurface().isValid();
                } else if (vo instanceof TextureView) {
                    good = ((TextureView) vo).isAvailable();
                } else if (vo instanceof SurfaceHolder) {
                    SurfaceHolder sh2 = (SurfaceHolder) vo;
                    good = sh2.getSurface().isValid();
                } else {
                    if (vo instanceof Surface) {
                        good = ((Surface) vo).isValid();
                    } else {
                        good = false;
                    }
                }

                // Re-enables the video track when output and selection are ready, no video index
                // is reported and no frame has been shown, within 30 s of play start. The
                // generation pair allows one attempt per playback and surface attach. If play
                // started at 10,000 ms, a sample at 25,000 qualifies and one at 41,000 does not.
                if (player.videoAttached && good && player.videoEnabled && surface && videoIndex < 0 && trackInfo.containsType(2) && player.firstFrameTime == 0 && player.playbackState != 4 && player.playStartTime > 0 && now - player.playStartTime < 30000 && (player.reenabledGeneration != generation || player.reenabledOutputGeneration != player.surfaceAttachCount)) {
                    player.reenabledGeneration = generation;
                    player.reenabledOutputGeneration = player.surfaceAttachCount;
                    player.videoReenableCount++;
                    player.mediaPlayer.setVideoTrackEnabled(true);
                }

                if (!trackInfo.isTypeSelected(2)) {
                    player.videoRendering = false;
                }
                if (stats != null) {
                    player.lostPictures = stats.lostPictures;
                    // Each first-event time is latched once and stays set until something else
                    // clears it to 0.
                    if (player.firstDecodeTime == 0 && stats.decodedVideo > 0) {
                        player.firstDecodeTime = now;
                    }
                    if (player.firstAudioTime == 0 && stats.playedAbuffers > 0) {
                        player.firstAudioTime = now;
                    }
                    if (player.firstFrameTime == 0 && stats.displayedPictures > 0) {
                        player.firstFrameTime = now;
                    }
                    // A displayed count lower than the stored one is treated like a restart: the
                    // stored count and the swipe detector state are zeroed so counting resumes
                    // from the new value.
                    if (stats.displayedPictures < player.displayedPictures) {
                        player.displayedPictures = 0;
                        SwipeDetector swipeDetector = player.swipeDetector;
                        swipeDetector.lastTime = -1L;
                        swipeDetector.streak = 0;
                        swipeDetector.lastY = 0;
                        swipeDetector.lastX = 0;
                    }
                    if (stats.displayedPictures > player.displayedPictures) {
                        player.displayedPictures = stats.displayedPictures;
                        player.onFrameDisplayed.run();
                        // Rendering is marked only when the sample was taken on the current
                        // surface attach (pass matches) and video is selected.
                        if (!player.videoRendering && pass == player.surfaceAttachCount && trackInfo.isTypeSelected(2)) {
                            player.videoRendering = true;
                            player.videoShown = true;
                        }
                    }
                    player.playedAudioBuffers = stats.playedAbuffers;
                }

                // A resume is pending only for the current surface attach. A fallback error
                // cancels it. Past the deadline it is also cancelled, and playback fails unless a
                // video index is known and a restart was requested.
                if (player.pendingResumeGeneration == player.surfaceAttachCount && player.videoAttached && player.videoEnabled) {
                    if (player.fallbackError != null) {
                        player.pendingResumeGeneration = -1;
                    } else if (now > player.resumeDeadline) {
                        player.pendingResumeGeneration = -1;
                        if (videoIndex < 0 || !restartRequested) {
                            player.failPlayback(generation, new IllegalStateException("VLC output did not resume after surface replacement"));
                            return;
                        }
                    } else {
                        // Before the deadline, with no video index or no restart requested, video
                        // is re-enabled. With neither a video index nor a restart request, the
                        // item is reloaded once per surface attach; with a video index but no
                        // restart, the output is refreshed instead.
                        if (videoIndex < 0 || !restartRequested) {
                            player.mediaPlayer.setVideoTrackEnabled(true);
                            if (!restartRequested && videoIndex < 0) {
                                int outputGeneration = player.surfaceAttachCount;
                                MediaItem mediaItem = player.currentItem;
                                // The start position prefers resumePosition, then lastPosition in
                                // fit-to-parent mode, and otherwise -1: resumePosition 42000 gives
                                // 42000, and resumePosition -1 with fitToParent and lastPosition
                                // 15000 gives 15000.
                                long startPosition = player.resumePosition >= 0 ? player.resumePosition : fitToParent ? player.lastPosition : -1L;
                                if (mediaItem != null && player.reloadGeneration != outputGeneration) {
                                    player.reloadGeneration = outputGeneration;
                                    player.pendingResumeGeneration = -1;
                                    player.prepareReload();
                                    int playbackGeneration = player.playbackGeneration;
                                    player.runCommand(new PlayerTask(player, mediaItem, playbackGeneration, startPosition));
                                }
                            } else if (!restartRequested) {
                                player.refreshVideoOutput();
                            }
                        }
                    }
                }

                // sinceLast is 0 for the first sample, which keeps the drift check below from
                // firing until a second sample exists.
                long sinceLast = player.lastPositionMs == 0 ? 0 : now - player.lastPositionMs;
                long timeDelta = sampleTime - player.lastSampleTime;
                // The playback time jumped inconsistently with the wall clock: schedule a recovery.
                if (player.driftCheckEnabled && player.videoRendering && player.playedAudioBuffers > 0 && trackIndex >= 0 && sinceLast > 0 && sinceLast < 5000 && (timeDelta < -2000 || timeDelta > sinceLast + 10000) && now - player.lastDriftRecoveryTime > 5000) {
                    // With 1,000 ms of wall time since the last sample, a playback time going from
                    // 60,000 to 57,000 (delta -3,000) or jumping by more than 11,000 triggers
                    // recovery. Recovery runs at most once every 5 s, and the next full check is
                    // pushed 2 s ahead.
                    player.lastDriftRecoveryTime = now;
                    player.nextCheckTime = now + 2000;
                    player.driftRecoveryCount += 1;
                    player.scheduleCommand(new AudioTrackSwitcher(player, generation, trackIndex, videoIndex));
                }
                // These are stored after the drift check so the next sample is compared with this
                // one.
                player.lastPositionMs = now;
                player.lastSampleTime = sampleTime;
                player.tracks = trackInfo;
                // codecsSupported only goes from true to false here: once any selected video track
                // has an unsupported MIME type, it stays false.
                if (player.codecsSupported) {
                    Iterator<Tracks.Group> listIterator2 = trackInfo.getGroups().iterator();
                    while (listIterator2.hasNext()) {
                        Tracks.Group next = listIterator2.next();
                        if (next.getMediaTrackGroup().type == 2) {
                            if (next.isSelected()) {
                                    for (int i2 = 0; i2 < next.length; i2++) {
                                        if (next.isTrackSelected(i2) && !CodecSupport.isMimeTypeSupported(next.getTrackFormat(i2).sampleMimeType)) {
                                            player.codecsSupported = false;
                                        }
                                    }
                            }
                        }
                    }
                }
                // The tracks time is latched once, and only after play has started.
                if (player.firstTracksTime == 0 && !tracks.isEmpty() && player.playStartTime > 0) {
                    player.firstTracksTime = now;
                }
                player.updateState();
            }
        }
    }
}
