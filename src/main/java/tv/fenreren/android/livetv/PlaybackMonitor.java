/*
 * Both kinds reschedule themselves on the activity's main handler, and they read and write the
 * activity's playback state only through static LiveTvActivity accessors. A watchdog tick runs its
 * checks in a fixed order: recovery deadline, lease and progress tracking, failover completion,
 * first-frame deadline, frame loss on whichever player is active, audio stalls, buffering and
 * frame stalls, lease status, health bookkeeping and media session state. After the first guards
 * no check returns early, so one tick can make several recovery calls. Only an inactive activity
 * stops the chain, while a live DvrService instance pauses the checks but keeps the one-second
 * polling.
 */
package tv.fenreren.android.livetv;

import android.media.session.PlaybackState;
import android.os.SystemClock;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;

/** Kind 0 samples playback quality every 30 s; any other kind runs the 1 s playback watchdog. */
public final class PlaybackMonitor implements Runnable {
    public final int kind;
    public final LiveTvActivity activity;

    public PlaybackMonitor(LiveTvActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                LiveTvActivity activity = this.activity;
                // Any failed condition returns without reposting, so the 30 s sampling chain ends
                // until this task is posted again.
                if (!LiveTvActivity.isActive(activity) || LiveTvActivity.isStopped(activity) || !LiveTvActivity.isWantsPlayback(activity) || !LiveTvActivity.isUsingNativeTs(activity) || LiveTvActivity.getVideo(activity) == null || !LiveTvActivity.getVideo(activity).isPlaying()) {
                    return;
                }
                // This point is reached only while the video is playing on native TS, so the
                // current route is remembered before the sample event fires.
                LiveTvActivity.rememberWorkingRoute(activity);
                LiveTvActivity.firePlaybackEvent(activity, "quality_sample", "steady_state", 0);
                LiveTvActivity.getMain(activity).postDelayed(this, 30_000L);
                return;
            }
            default: {
                // An inactive activity ends the watchdog chain without reposting.
                if (!LiveTvActivity.isActive(activity)) {
                    return;
                }
                // While a DvrService instance exists, every check is skipped, but polling
                // continues each second so the checks resume once the instance is null.
                if (DvrService.instance != null) {
                    LiveTvActivity.getMain(activity).postDelayed(this, 1_000L);
                    return;
                }
                // The recovery budget is a PlaybackClock, so paused time is excluded: started at
                // 0, paused for 20 s and checked at 70 s, it gives 50 s, still under the 60 s
                // deadline. The channel is declared unavailable only if playback is also
                // unhealthy, and the tick then carries on with the remaining checks.
                if (LiveTvActivity.getRecoveryTask(activity) != null && LiveTvActivity.getRecoveryBudget(activity).getActiveTime(SystemClock.elapsedRealtime()) >= 60_000L && (!LiveTvActivity.isWantsPlayback(activity) || !LiveTvActivity.isUsingNativeTs(activity) || !LiveTvActivity.getVideo(activity).isPlaying() || LiveTvActivity.isBuffering(activity))) {
                    LiveTvActivity.finishFailoverUnavailable(activity);
                    LiveTvActivity.bridgeShowChannelUnavailable(activity, "recovery_deadline");
                }
                // now is monotonic elapsed time, so the differences below are unaffected by
                // wall-clock changes.
                long now = SystemClock.elapsedRealtime();
                PlaybackLease lease = LiveTvActivity.getLease(activity);
                // Live streams get a shorter stall limit.
                long playbackStallLimit = LiveTvActivity.getStreamSession(activity) != null && LiveTvActivity.getStreamSession(activity).live ? 12_000L : 20_000L;
                // A missing or expired lease triggers recovery and skips progress tracking for
                // this tick; otherwise the position is tracked only while playing without
                // buffering.
                if (LiveTvActivity.isWantsPlayback(activity) && (lease == null || now >= lease.expiresAtMillis)) {
                    LiveTvActivity.recoverPlaybackFor(activity, "lease_expired");
                } else if (LiveTvActivity.isWantsPlayback(activity) && LiveTvActivity.getVideo(activity).isPlaying() && !LiveTvActivity.isBuffering(activity)) {
                    long position = LiveTvActivity.getVideo(activity).getCurrentPosition();
                    // Any positive position on native TS counts as the first frame: the deadline
                    // is cleared and the pending first-frame timeout is removed from the handler.
                    if (LiveTvActivity.isUsingNativeTs(activity) && position > 0L) {
                        LiveTvActivity.setPlaybackProgressObserved(activity);
                        LiveTvActivity.setFirstFrameDeadline(activity, 0L);
                        LiveTvActivity.getMain(activity).removeCallbacks(LiveTvActivity.getFirstFrameTimeout(activity));
                    }
                    // lastProgressAt moves only when the position changes, and it feeds every
                    // stall test below, so a frozen position lets it age.
                    if (position != LiveTvActivity.getLastPosition(activity)) {
                        LiveTvActivity.setLastPosition(activity, position);
                        LiveTvActivity.setLastProgressAt(activity, now);
                    }
                    // A heartbeat goes out only when it is due, progress was seen within the last
                    // 45 s, and no heartbeat is already pending.
                    if (now >= LiveTvActivity.getNextHeartbeat(activity) && now - LiveTvActivity.getLastProgressAt(activity) < 45_000L && !LiveTvActivity.getHeartbeatPending(activity)) {
                        LiveTvActivity.heartbeatTick(activity);
                    }
                }
                // A running recovery is declared successful after 10 s of recovery health, with
                // progress and a video frame both seen within the last 2 s.
                if (LiveTvActivity.getRecoveryTask(activity) != null && LiveTvActivity.getRecoveryHealthySince(activity) > 0L && now - LiveTvActivity.getRecoveryHealthySince(activity) >= 10_000L && LiveTvActivity.isWantsPlayback(activity) && LiveTvActivity.isUsingNativeTs(activity) && LiveTvActivity.getVideo(activity).isPlaying() && !LiveTvActivity.isBuffering(activity) && now - LiveTvActivity.getLastProgressAt(activity) < 2_000L && now - LiveTvActivity.getLastVideoFrameAt(activity) < 2_000L) {
                    LiveTvActivity.finishFailoverPlaying(activity);
                }
                // While the prepared compatibility player is active, the deadline is pushed to now
                // + 30 s on every tick, so the timeout check just below cannot fire for it.
                if (LiveTvActivity.getFirstFrameDeadline(activity) > 0L && LiveTvActivity.getVideo(activity) == LiveTvActivity.getCompatibilityVideo(activity) && LiveTvActivity.getCompatibilityVideo(activity).mediaPrepared) {
                    LiveTvActivity.setFirstFrameDeadline(activity, now + 30_000L);
                }
                // The timeout runnable is invoked directly rather than posted, once the deadline
                // has passed and only while the first-frame check is not yet done.
                if (LiveTvActivity.getFirstFrameDeadline(activity) > 0L && now >= LiveTvActivity.getFirstFrameDeadline(activity) && !LiveTvActivity.isFirstFrameCheckDone(activity)) {
                    LiveTvActivity.getFirstFrameTimeout(activity).run();
                }
                // On the platform player without native TS, data counts as flowing when its format
                // was seen at least 6 s ago and the source has read over 131,072 bytes (128 KiB),
                // with a read in the last 2 s; the player is then switched to compatibility with
                // reason no_video_frame.
                if (LiveTvActivity.isWantsPlayback(activity) && !LiveTvActivity.isUsingNativeTs(activity) && LiveTvActivity.getVideo(activity) == LiveTvActivity.getPlatformVideo(activity) && LiveTvActivity.getPlatformFormatAt(activity) > 0L && now - LiveTvActivity.getPlatformFormatAt(activity) >= 6_000L && LiveTvActivity.getStreamSession(activity) != null && LiveTvActivity.getStreamSession(activity).bytesRead.get() > 131_072L && now - LiveTvActivity.getStreamSession(activity).lastReadTime < 2_000L) {
                    LiveTvActivity.bridgeSwitchToCompatibility(activity, "no_video_frame");
                }
                // Frame counts count toward a stall only when playback is wanted and running on
                // native TS and the source is fed: over 128 KiB read, plus either a read in the
                // last 10 s or more than 3 s buffered.
                final boolean playing = LiveTvActivity.isWantsPlayback(activity) && LiveTvActivity.isUsingNativeTs(activity) && !LiveTvActivity.isBuffering(activity) && LiveTvActivity.getVideo(activity).isPlaying();
                final boolean source = LiveTvActivity.getStreamSession(activity) != null && LiveTvActivity.getStreamSession(activity).bytesRead.get() > 131_072L && (now - LiveTvActivity.getStreamSession(activity).lastReadTime < 10_000L || LiveTvActivity.getVideo(activity).getTotalBufferedDuration() > 3_000L);
                boolean frameStalled;
                // Only the active player's counters are checked; while compatibility plays, the
                // platform detector is reset so its old counts do not carry over when switching
                // back.
                if (LiveTvActivity.getVideo(activity) == LiveTvActivity.getCompatibilityVideo(activity)) {
                    LiveVlcPlayer compat = LiveTvActivity.getCompatibilityVideo(activity);
                    // The compatibility player also needs a play request, playbackState 3 and a
                    // video output before its frames count.
                    boolean countFrames = playing && source && compat.playRequested && compat.playbackState == 3 && compat.hasVideoOutput;
                    frameStalled = compat.swipeDetector.isSwipe(compat.decodedPictures, compat.droppedFrames, now, countFrames);
                    LiveTvActivity.noteVideoFrames(activity, compat.decodedPictures, now);
                    SwipeDetector health = LiveTvActivity.getPlatformFrameHealth(activity);
                    health.lastTime = -1L;
                    health.streak = 0;
                    health.lastY = 0;
                    health.lastX = 0;
                } else {
                    ExoPlayer v = (ExoPlayer) LiveTvActivity.getPlatformVideo(activity);
                    // Counters are null before a video decoder exists; the detector is then reset
                    // and no stall is reported.
                    if (v.getVideoDecoderCounters() != null) {
                        ExoPlayer v1 = (ExoPlayer) LiveTvActivity.getPlatformVideo(activity);
                        DecoderCounters c = v1.getVideoDecoderCounters();
                        // Synchronizing makes the decoder thread's latest counter values visible here.
                        synchronized (c) {}
                        frameStalled = LiveTvActivity.getPlatformFrameHealth(activity).isSwipe(
                                c.renderedOutputBufferCount, c.droppedBufferCount, now, playing && source);
                        LiveTvActivity.noteVideoFrames(activity, c.renderedOutputBufferCount, now);
                    } else {
                        SwipeDetector health = LiveTvActivity.getPlatformFrameHealth(activity);
                        health.lastTime = -1L;
                        health.streak = 0;
                        health.lastY = 0;
                        health.lastX = 0;
                        frameStalled = false;
                    }
                }
                // Frame loss is reported only while the reported flag is unset. The platform
                // player gets a decoder restart; otherwise the original-transport fallback is
                // tried first, and the switch to compatibility happens only if that call returns
                // false.
                if (frameStalled && !LiveTvActivity.isFrameLossReported(activity)) {
                    LiveTvActivity.markFrameLossReported(activity);
                    LiveTvActivity.firePlaybackEvent(activity, "decoder_frame_loss", "sustained_frame_loss", 0);
                    if (LiveTvActivity.getVideo(activity) == LiveTvActivity.getPlatformVideo(activity)) {
                        LiveTvActivity.restartPlatformDecoder(activity);
                    } else if (!LiveTvActivity.fallbackOriginalTransportFor(activity, "sustained_decoder_frame_loss")) {
                        LiveTvActivity.bridgeSwitchToCompatibility(activity, "video_decoder_overloaded");
                    }
                }
                // Audio startup checking applies only to the platform player. The flag passed with
                // the counts is true only when playing on native TS without buffering, with at
                // least 2 s buffered and an audio/mp4a-latm audio format; counts are 0 without an
                // audio decoder, and a true result switches to compatibility.
                if (LiveTvActivity.getVideo(activity) == LiveTvActivity.getPlatformVideo(activity)) {
                    ExoPlayer v = (ExoPlayer) LiveTvActivity.getPlatformVideo(activity);
                    DecoderCounters audio = v.getAudioDecoderCounters();
                    ExoPlayer v1 = (ExoPlayer) LiveTvActivity.getPlatformVideo(activity);
                    Format audioFormat = v1.getAudioFormat();
                    // ensureUpdated brings the counters up to date before their counts are read.
                    if (audio != null) audio.ensureUpdated();
                    boolean audioVideoStarted =
                            LiveTvActivity.isWantsPlayback(activity) && LiveTvActivity.isUsingNativeTs(activity)
                                    && LiveTvActivity.getVideo(activity).isPlaying()
                                    && !LiveTvActivity.isBuffering(activity)
                                    && ((ExoPlayer) LiveTvActivity.getPlatformVideo(activity)).getTotalBufferedDuration() >= 2_000L
                                    && audioFormat != null && "audio/mp4a-latm".equals(audioFormat.sampleMimeType);
                    if (LiveTvActivity.getAudioStartupWatchdog(activity).a(audio == null ? 0 :
                                    audio.queuedInputBufferCount, audio == null ? 0 : audio.renderedOutputBufferCount,
                            now, audioVideoStarted)) {
                        LiveTvActivity.bridgeSwitchToCompatibility(activity, "audio_frames_stalled");
                    }
                } else {
                    ia.c_2 audioWatchdog = LiveTvActivity.getAudioStartupWatchdog(activity);
                    audioWatchdog.a = -1L;
                    audioWatchdog.b = false;
                }
                // Audio progress is tracked only when audio is expected and an audio track (Media3
                // track type 1) is selected. The count comes from the compatibility player's
                // decodedAudioBuffers or the platform audio decoder's rendered count, which is 0
                // without a decoder.
                if (LiveTvActivity.isWantsPlayback(activity) && LiveTvActivity.isAudioExpected(activity) && LiveTvActivity.getVideo(activity).isPlaying() && LiveTvActivity.getVideo(activity).getCurrentTracks().isTypeSelected(1)) {
                    int audio_buffers;
                    if (LiveTvActivity.getVideo(activity) == LiveTvActivity.getCompatibilityVideo(activity)) {
                        audio_buffers = LiveTvActivity.getCompatibilityVideo(activity).decodedAudioBuffers;
                    } else {
                        ExoPlayer v = (ExoPlayer) LiveTvActivity.getPlatformVideo(activity);
                        if (v.getAudioDecoderCounters() == null) {
                            audio_buffers = 0;
                        } else {
                            ExoPlayer v1 = (ExoPlayer) LiveTvActivity.getPlatformVideo(activity);
                            audio_buffers = v1.getAudioDecoderCounters().renderedOutputBufferCount;
                        }
                    }
                    // A changed count stamps lastAudioFrameAt. An unchanged count on native TS
                    // past the stall limit triggers recovery: on a live stream with the last
                    // change 13 s ago, 13,000 > 12,000. A zero lastAudioFrameAt means no change
                    // was ever seen, so no stall is raised.
                    if (audio_buffers != LiveTvActivity.getLastAudioBuffers(activity)) {
                        LiveTvActivity.setLastAudioBuffers(activity, audio_buffers);
                        LiveTvActivity.setLastAudioFrameAt(activity, now);
                    } else if (LiveTvActivity.isUsingNativeTs(activity) && LiveTvActivity.getLastAudioFrameAt(activity) > 0L && now - LiveTvActivity.getLastAudioFrameAt(activity) > playbackStallLimit) {
                        LiveTvActivity.recoverPlaybackFor(activity, "audio_frames_stalled");
                    }
                }
                // On the compatibility player with native TS, a channel listed as expecting audio
                // that still has no audio track selected more than 10 s after getAudioPresentAt
                // leads to a switch with reason no_playable_audio_track.
                if (LiveTvActivity.isWantsPlayback(activity) && LiveTvActivity.getVideo(activity) == LiveTvActivity.getCompatibilityVideo(activity) && LiveTvActivity.isUsingNativeTs(activity) && LiveTvActivity.getAudioExpectedChannels(activity).contains(LiveTvActivity.getSelectedKey(activity)) && !LiveTvActivity.getVideo(activity).getCurrentTracks().isTypeSelected(1) && now - LiveTvActivity.getAudioPresentAt(activity) > 10_000L) {
                    LiveTvActivity.bridgeSwitchToCompatibility(activity, "no_playable_audio_track");
                }
                // videoChanged is true only when playback is wanted, playWhenReady is set and the
                // suppression reason is 0 (none).
                boolean videoChanged = LiveTvActivity.isWantsPlayback(activity) && LiveTvActivity.getVideo(activity).getPlayWhenReady() && LiveTvActivity.getVideo(activity).getPlaybackSuppressionReason() == 0;
                // Outside that state, or when no audio is expected, the buffer watchdog is reset
                // so a later buffering spell starts from scratch.
                if (!videoChanged || !LiveTvActivity.isAudioExpected(activity)) {
                    PlaybackTimes buffer = LiveTvActivity.getBufferWatchdog(activity);
                    buffer.firstTime = -1L;
                    buffer.secondTime = -1L;
                    buffer.thirdTime = 0L;
                }
                // A true result from handlePlaybackStall skips the buffering and frame stall
                // checks for this tick.
                if (!LiveTvActivity.handlePlaybackStall(activity, now, videoChanged)) {
                    boolean bufferingStalled = false;
                    if (videoChanged && LiveTvActivity.isAudioExpected(activity)) {
                        PlaybackTimes buffer = LiveTvActivity.getBufferWatchdog(activity);
                        long lastProgress = LiveTvActivity.getLastProgressAt(activity);
                        boolean isBuffering = LiveTvActivity.isBuffering(activity);
                        long buffered;
                        if (LiveTvActivity.getVideo(activity) == LiveTvActivity.getCompatibilityVideo(activity)) {
                            LiveVlcPlayer compat = LiveTvActivity.getCompatibilityVideo(activity);
                            // The compatibility estimate is non-zero only in playbackState 2:
                            // totalBytes times the percent clamped to 0–100, divided by 100, so
                            // 2,000,000 at 40 % gives 800,000. The long cast keeps the product
                            // from overflowing int, and the platform value is buffered
                            // milliseconds.
                            buffered = compat.playbackState == 2 ? (long) compat.totalBytes * Math.max(0, Math.min(100, compat.bufferPercent)) / 100L : 0L;
                        } else {
                            buffered = LiveTvActivity.getVideo(activity).getTotalBufferedDuration();
                        }
                        // When not buffering, the watchdog resets and a stall simply means no
                        // position change for longer than the stall limit.
                        if (!isBuffering) {
                            buffer.firstTime = -1L;
                            buffer.secondTime = -1L;
                            buffer.thirdTime = 0L;
                            bufferingStalled = now - lastProgress > playbackStallLimit;
                        } else {
                            // The first buffering tick records the start time and the baseline
                            // amount; each later gain of at least 250 over the recorded amount
                            // updates both the amount and the growth time.
                            if (buffer.firstTime < 0L) {
                                buffer.firstTime = now; buffer.thirdTime = Math.max(0L, buffered); buffer.secondTime = -1L;
                            } else if (buffered >= buffer.thirdTime + 250L) {
                                buffer.thirdTime = buffered; buffer.secondTime = now;
                            }
                            if (now - lastProgress > playbackStallLimit) {
                                // Give up after 45 s of buffering, or when the buffer has not grown for 10 s.
                                long lastGrowth = buffer.secondTime;
                                // Example with the 20 s limit: buffering that started 46 s ago
                                // gives 46,000 ≥ 45,000, so it is stalled, and a buffer that never
                                // grew leaves secondTime at -1, which is stalled too.
                                bufferingStalled = now - buffer.firstTime >= 45_000L || lastGrowth < 0L || now - lastGrowth >= 10_000L;
                            }
                        }
                    }
                    // The reason shows whether buffering was still under way; a stalled buffer
                    // takes precedence, and the frame checks run only when it is false.
                    if (bufferingStalled) {
                        LiveTvActivity.recoverPlaybackFor(activity, LiveTvActivity.isBuffering(activity) ? "buffering_timeout" : "playback_stalled");
                    } else if (videoChanged && LiveTvActivity.isAudioExpected(activity) && LiveTvActivity.getVideo(activity).isPlaying() && LiveTvActivity.getLastVideoFrameAt(activity) > 0L && now - LiveTvActivity.getLastVideoFrameAt(activity) > playbackStallLimit) {
                        LiveTvActivity.recoverPlaybackFor(activity, "video_frames_stalled");
                    } else if (LiveTvActivity.isVideoSurfaceStalled(activity, now, videoChanged)) {
                        LiveTvActivity.recoverPlaybackFor(activity, "video_frames_stalled");
                    }
                }
                // The lease is checked whenever its status is due and no check is already pending.
                if (LiveTvActivity.isWantsPlayback(activity) && now >= LiveTvActivity.getNextStatus(activity) && !LiveTvActivity.isStatusPending(activity)) {
                    LiveTvActivity.checkLeaseNow(activity);
                }
                // Health means progress and a video frame both within 2 s; healthySince marks the
                // first such tick, and any unhealthy tick clears it.
                if (LiveTvActivity.isWantsPlayback(activity) && LiveTvActivity.getVideo(activity).isPlaying() && now - LiveTvActivity.getLastProgressAt(activity) < 2_000L && now - LiveTvActivity.getLastVideoFrameAt(activity) < 2_000L) {
                    if (LiveTvActivity.getHealthySince(activity) == 0L) {
                        LiveTvActivity.setHealthySince(activity, now);
                    }
                    // After 60 s of health on native TS, the decoder choice is saved once. With
                    // hardware decoding on the compatibility player, drops must be at most max(3,
                    // decoded / 20): 1,000 decoded allows 50, and 40 decoded allows 3. Audio must
                    // also either be absent and unexpected, or have produced buffers.
                    if (now - LiveTvActivity.getHealthySince(activity) > 60_000L && !LiveTvActivity.isDecoderPreferenceSaved(activity) && LiveTvActivity.isUsingNativeTs(activity)) {
                        boolean softwareFallbackAllowed = true;
                        if (LiveTvActivity.getVideo(activity) == LiveTvActivity.getCompatibilityVideo(activity) && LiveTvActivity.getCompatibilityVideo(activity).hardwareDecoding) {
                            LiveVlcPlayer compat = LiveTvActivity.getCompatibilityVideo(activity);
                            int decoded = compat.decodedPictures;
                            softwareFallbackAllowed = decoded > 0 && compat.droppedFrames <= Math.max(3, decoded / 20);
                        }
                        if (softwareFallbackAllowed && ((!LiveTvActivity.getAudioExpectedChannels(activity).contains(LiveTvActivity.getSelectedKey(activity)) && !LiveTvActivity.getVideo(activity).getCurrentTracks().containsType(1)) || LiveTvActivity.getLastAudioBuffers(activity) > 0)) {
                            LiveTvActivity.rememberDecoder(activity);
                        }
                    }
                    // After 3 s of health the selected channel's authorization refreshes are
                    // reset; after 30 s, recovery attempts and every channel's refreshes are reset
                    // as well.
                    if (now - LiveTvActivity.getHealthySince(activity) > 3_000L && LiveTvActivity.isUsingNativeTs(activity)) {
                        LiveTvActivity.resetSourceAuthorizationRefreshes(activity, LiveTvActivity.getSelectedKey(activity));
                    }
                    if (now - LiveTvActivity.getHealthySince(activity) > 30_000L) {
                        LiveTvActivity.resetRecoveryAttempts(activity);
                        LiveTvActivity.resetAllSourceAuthorizationRefreshes(activity);
                    }
                } else {
                    LiveTvActivity.setHealthySince(activity, 0L);
                }
                // The media session mirrors the wanted state: buffering while wanted but not
                // playing, paused when not wanted, and speed 1 only while playing.
                if (LiveTvActivity.getMediaSession(activity) != null) {
                    LiveTvActivity.getMediaSession(activity).setPlaybackState(new PlaybackState.Builder()
                            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SEEK_TO)
                            .setState(LiveTvActivity.isWantsPlayback(activity) ? (LiveTvActivity.getVideo(activity).isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_BUFFERING) : PlaybackState.STATE_PAUSED,
                                    LiveTvActivity.getVideo(activity).getCurrentPosition(), LiveTvActivity.getVideo(activity).isPlaying() ? 1F : 0F)
                            .build());
                }
                // The catalog refresh runs on every tick that reaches this point, followed by the
                // one-second repost.
                LiveTvActivity.runRefreshCatalog(activity); LiveTvActivity.getMain(activity).postDelayed(this, 1000L);
                return;
            }
        }
    }
}
