/*
 * Reacts to media3 player callbacks for the live TV screen by reading and updating LiveTvActivity
 * state through its static accessors. Playback state changes drive the buffering spinner,
 * buffering-duration events and end-of-stream recovery. Errors pass through an ordered chain of
 * recovery handlers, and the first handler that succeeds ends the handling. The first rendered
 * frame arms a black-screen check, records analytics and may cache a verified stream format. Track
 * changes are scanned for formats that trigger a compatibility switch, and most callbacks have
 * empty bodies and ignore their event.
 */
package tv.fenreren.android.livetv;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;

import java.util.List;
import java.util.Iterator;
import java.util.Map;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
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
import androidx.media3.container.NalUnitUtil;

import app.callback.MediaHelper;
import app.proxy.ProxyUtils;
import support.DiagnosticsHelper;
import app.callbacks.DispatchTask;
import telemetry.PlaybackTracker;

/**
 * Player listener that forwards playback events to the owning LiveTvActivity.
 */
public final class PlayerEventListener implements Player.Listener {
    /**
     * Owning screen; every callback reads and writes playback state on it through static
     * LiveTvActivity methods.
     */
    public final LiveTvActivity activity;
    public PlayerEventListener(LiveTvActivity activity) { this.activity = activity; }

        @Override
        public final void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        }

        @Override
        public final void onAudioSessionIdChanged(int audioSessionId) {
        }

        @Override
        public final void onAvailableCommandsChanged(Player.Commands commands) {
        }

        @Override
        public final void onCues(CueGroup cueGroup) {
        }

        @Override
        public final void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        }

        @Override
        public final void onEvents(Player player, Player.Events events) {
        }

        @Override
        public final void onIsLoadingChanged(boolean isLoading) {
        }

        @Override
        public final void onIsPlayingChanged(boolean isPlaying) {
            // Only the start of playing is reported; a change to not playing makes no analytics
            // call.
            if(isPlaying) {
                LiveTvActivity.getAnalytics(activity).onResume();
            }
        }

        @Override
        public final void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public final void onMaxSeekToPreviousPositionChanged(long positionMs) {
        }

        @Override
        public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        }

        @Override
        public final void onMediaMetadataChanged(MediaMetadata metadata) {
        }

        @Override
        public final void onMetadata(Metadata metadata) {
        }

        @Override
        public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // A pause is recorded only when no engine switch is in progress, playback was wanted,
            // and media3 gives reason 1, a user request. Other reasons, such as loss of audio
            // focus, leave the wanted state as it is.
            if(!LiveTvActivity.isSwitchingEngine(activity)) {
                if(!playWhenReady) {
                    if(LiveTvActivity.isWantsPlayback(activity)) {
                        if(reason == 1) {
                            LiveTvActivity.pausePlaybackForReason(activity, "user_pause");
                        }
                    }
                }
            }
        }

        @Override
        public final void onPlaybackParametersChanged(PlaybackParameters parameters) {
        }

        @Override
        public final void onPlaybackStateChanged(int state) {
            // One elapsedRealtime reading serves both as the start and the end stamp. That clock
            // does not jump when the wall clock is changed.
            long now = SystemClock.elapsedRealtime();
            boolean wasBuffering = LiveTvActivity.isBuffering(activity);
            // State 2 is media3's buffering state.
            LiveTvActivity.setBuffering(activity, state == 2);
            if(LiveTvActivity.isBuffering(activity) && !wasBuffering) {
                LiveTvActivity.setBufferingSince(activity, now);
            }
            else if(wasBuffering && !LiveTvActivity.isBuffering(activity) && LiveTvActivity.getBufferingSinceElapsed(activity) > 0L) {
                LiveTvActivity.setLastBufferDurationMs(activity, now - LiveTvActivity.getBufferingSinceElapsed(activity));
                LiveTvActivity.setBufferingSince(activity, 0L);
                if(LiveTvActivity.getLastBufferDurationMs(activity) >= 750L) {
                    LiveTvActivity.firePlaybackEvent(activity, "buffering_recovered", "buffering", 0);
                }
            }

            if(LiveTvActivity.isBuffering(activity) && LiveTvActivity.isWantsPlayback(activity)) {
                // Analytics hear about buffering only while playback is wanted, so stalls after
                // the user paused or stopped are not counted.
                LiveTvActivity.getAnalytics(activity).onBuffering();
            }

            // 0 and 8 are View.VISIBLE and View.GONE, so the spinner shows exactly while
            // buffering.
            LiveTvActivity.getSpinner(activity).setVisibility(LiveTvActivity.isBuffering(activity) ? 0 : 8);
            // State 3 is ready. The lease is checked before the tracks, so an expired lease
            // triggers recovery and the tracks are not checked.
            if(state == 3 && LiveTvActivity.isWantsPlayback(activity)) {
                if(!LiveTvActivity.isLeaseValid(activity)) {
                    LiveTvActivity.recoverPlaybackFor(activity, "lease_expired");
                    return;
                }

                LiveTvActivity.checkVideoTracksNow(activity);
            }

            // State 4 is ended; everything below handles the end of a stream only.
            if(state != 4) {
                return;
            }

            if(!LiveTvActivity.isWantsPlayback(activity)) {
                return;
            }

            // A channel that has not played yet ends as unavailable when no video frame rendered
            // or it ended before 5,000 ms; for example, an end at 3,200 ms goes here. Any other
            // end is recovered as unexpected.
            if(!LiveTvActivity.hasChannelPlayed(activity)
                    && (!LiveTvActivity.getRenderedVideo(activity) || LiveTvActivity.getVideo(activity).getCurrentPosition() < 5000L)) {
                LiveTvActivity.bridgeShowChannelUnavailable(activity, "short_or_empty_stream");
                return;
            }

            LiveTvActivity.recoverPlaybackFor(activity, "unexpected_stream_end");
        }

        @Override
        public final void onPlaybackSuppressionReasonChanged(int reason) {
        }

        /**
         * Errors while playback is not wanted are ignored. Otherwise each recovery step runs in
         * this order and the first that reports success returns, so reordering the steps changes
         * which recovery wins.
         */
        @Override
        public final void onPlayerError(PlaybackException error) {
            if(!LiveTvActivity.isWantsPlayback(activity)) {
                return;
            }

            // The failure details are stored first because the steps below read http_status from
            // them, with 0 meaning no status.
            LiveTvActivity.setFailureDetails(activity, ProxyUtils.buildErrorBundle(error));
            LiveTvActivity.firePlaybackEvent(activity, "player_error", error.getErrorCodeName(), error.errorCode);
            int httpStatus = LiveTvActivity.getFailureDetails(activity).getInt("http_status", 0);
            if(LiveTvActivity.fallbackManagedTsFor(activity, httpStatus)) return;
            if(LiveTvActivity.recoverOriginalHlsAfterFormat2(activity, httpStatus)) return;
            if(LiveTvActivity.recoverEstablishedAuthorization2(activity, httpStatus)) return;
            // Before any frame is shown, and when the startup proxy has not been tried yet, errors
            // with codes 2000 to 4000 reset the session's buffer watchdog. Those codes cover
            // media3's I/O and parsing ranges. This step does not return, so the chain goes on.
            if(httpStatus != 401 && !LiveTvActivity.getRenderedVideo(activity) && !LiveTvActivity.isStartupProxyAttempted(activity) && LiveTvActivity.getStreamSession(activity) != null && error.errorCode >= 2000 && error.errorCode < 4001) {
                LiveTvActivity.getStreamSession(activity).bufferWatchdog.reset();
            }

            if(LiveTvActivity.recoverFromNetworkFailure(activity)) {
                return;
            }

            // 1002 is media3's "behind live window" code, which is answered by jumping back to the
            // live edge when that succeeds.
            if(error.errorCode == 1002 && LiveTvActivity.catchUpLiveWindowNow(activity)) {
                return;
            }

            // HTTP 403, 404, 405 and 415 ask for a fallback to the original transport, with the
            // status in the reason, for example "native_ts_http_404".
            if((httpStatus == 403 || httpStatus == 404 || httpStatus == 405 || httpStatus == 415)
                    && LiveTvActivity.fallbackOriginalTransportFor(activity, "native_ts_http_" + httpStatus)) {
                return;
            }

            // I/O error codes 2000 to 3000 before the first frame also try the original transport.
            if(!LiveTvActivity.getRenderedVideo(activity) && error.errorCode >= 2000 && error.errorCode < 3001 && LiveTvActivity.fallbackOriginalTransportFor(activity, "native_ts_open_failed")) {
                return;
            }

            if(LiveTvActivity.bridgeSwitchToCompatibility(activity, error.getErrorCodeName())) {
                return;
            }

            // Provider status 0, 408, 429, or any status of 500 or more other than 458, is treated
            // as transient and gets a general recovery. For example, 503 recovers here, while 458
            // or 404 go on to the provider failure handler.
            ProviderExhaustedException providerError = ProviderFallbackInterceptor.findProviderException(error);
            if(providerError != null
                && (providerError.statusCode == 0 || providerError.statusCode == 408 || providerError.statusCode == 429 || providerError.statusCode >= 500 && providerError.statusCode != 458)) {
                LiveTvActivity.recoverPlaybackFor(activity, error.getErrorCodeName());
                return;
            }

            if(providerError != null) {
                LiveTvActivity.handleProviderFailureWithArray(activity, error.getErrorCodeName(), providerError.statusCode, providerError.triedDomains);
                return;
            }

            // A status of 401 or 403 skips this block and goes to the provider retry at the end.
            // Any other status gets the 458 handler, then a general recovery if the error counts
            // as recoverable, and otherwise the channel is shown as unavailable.
            if(httpStatus != 401 && httpStatus != 403) {
                if(LiveTvActivity.getFailureDetails(activity).getInt("http_status", 0) == 458) {
                    LiveTvActivity.handleHttp458Now(activity, error.getErrorCodeName());
                    return;
                }

                if(LiveTvActivity.isRecoverablePlayerError(activity, error)) {
                    LiveTvActivity.recoverPlaybackFor(activity, error.getErrorCodeName());
                    return;
                }

                LiveTvActivity.bridgeShowChannelUnavailable(activity, error.getErrorCodeName());
                return;
            }

            LiveTvActivity.handleProviderFailureRetry(httpStatus, error.getErrorCodeName(), activity);
        }

        @Override
        public final void onPlayerErrorChanged(PlaybackException error) {
        }

        @Override
        public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public final void onPlaylistMetadataChanged(MediaMetadata metadata) {
        }

        @Override
        public final void onPositionDiscontinuity(int reason) {
        }

        @Override
        public final void onRenderedFirstFrame() {
            MediaItem mediaItem = LiveTvActivity.getVideo(activity).getCurrentMediaItem();
            // The frame is acted on only when the current item's media id matches the pending one,
            // so a late frame from an earlier item is ignored. getPendingMediaId must not return
            // null here, since equals is called on it.
            if(LiveTvActivity.isWantsPlayback(activity) && mediaItem != null && LiveTvActivity.getPendingMediaId(activity).equals(mediaItem.mediaId)) {
                // On the first frame of this item, the black-screen monitor is reset and its
                // dark-frame counters cleared. A surface check is then posted 300 ms later with
                // the monitor's current generation. pendingCheck keeps a reference to the posted
                // runnable on the monitor.
                if(!LiveTvActivity.getRenderedVideo(activity)) {
                    // Start watching the video surface until the picture is confirmed.
                    String mediaId = LiveTvActivity.getPendingMediaId(activity);
                    BlackScreenDetector monitor = LiveTvActivity.getPictureMonitor(activity);
                    View surface = LiveTvActivity.getPlayerView(activity).getVideoSurfaceView();
                    PlaybackReadyCondition onReady = new PlaybackReadyCondition(this, mediaId);
                    ActionRunnable onCheck = new ActionRunnable(9, this, mediaId);
                    monitor.reset();
                    monitor.enabledCheck = onReady;
                    monitor.darkStartMs = 0L;
                    monitor.darkFrameCount = 0;
                    monitor.lastCheckMs = SystemClock.elapsedRealtime();
                    int generation = monitor.generation;
                    DispatchTask check = new DispatchTask(monitor, surface, onCheck, generation, 3);
                    monitor.pendingCheck = check;
                    monitor.handler.postDelayed(check, 300L);
                }

                // The healthy timestamp is restarted and the recovery state reset only before the
                // first frame, and only when a healthy stamp is already set.
                if(!LiveTvActivity.getRenderedVideo(activity) && LiveTvActivity.getHealthySince(activity) != 0L) {
                    LiveTvActivity.setHealthySince(activity, SystemClock.elapsedRealtime());
                    LiveTvActivity.resetRecoveryState(activity);
                }

                if(LiveTvActivity.getStreamSession(activity) != null) {
                    LiveTvActivity.syncBufferWatchdog(activity, LiveTvActivity.getStreamSession(activity).bufferWatchdog);
                }

                PlaybackTracker pl = LiveTvActivity.getAnalytics(activity);
                // The engine is labelled media3 when the active player is the platform one, and
                // vlc otherwise.
                String engine = LiveTvActivity.getVideo(activity) == LiveTvActivity.getPlatformVideo(activity) ? "media3" : "vlc";
                pl.attempt.engine = engine;
                LiveTvActivity.getAnalytics(activity).onStarted("native_first_frame");
                // The rendered flag is read before setRenderedVideo sets it, so the steps below
                // can tell whether this is the first frame for the item.
                boolean wasRendered = LiveTvActivity.getRenderedVideo(activity);
                LiveTvActivity.getRecoveryFrame(activity).clear();
                LiveTvActivity.getChannelCurtain(activity).setBackgroundColor(-16777216);
                LiveTvActivity.setRenderedVideo(activity);
                LiveTvActivity.getChannelCurtain(activity).setVisibility(8);
                LiveTvActivity.rememberWorkingRoute(activity);
                // A format is marked verified only on the first frame of native TS progressive
                // live playback whose lease source matches the platform TS entry for the selected
                // channel.
                if(!wasRendered && LiveTvActivity.getLease(activity) != null && LiveTvActivity.getSelectedChannel(activity) != null
                        && LiveTvActivity.isUsingNativeTs(activity)
                        && LiveTvActivity.getProgressiveLive(activity)
                        && LiveTvActivity.getLease(activity).source.equals(LiveTvActivity.getPlatformTsChannels(activity).get(LiveTvActivity.getSelectedChannel(activity).key))) {
                    SharedPreferences verifiedCache = activity.getSharedPreferences("live_verified_format_v1", 0);
                    String url = LiveTvActivity.getSelectedChannel(activity).url;
                    String baseUrl = LiveTvActivity.getLease(activity).baseUrl;
                    long now = System.currentTimeMillis();
                    // Only URLs that rewriteLiveUrl actually changes are cached, and an empty
                    // cache key is skipped.
                    if(!MediaHelper.rewriteLiveUrl(url, baseUrl).equals(url)) {
                        String key = DiagnosticsHelper.cacheKey(url);
                        if(!key.isEmpty()) {
                            SharedPreferences.Editor edit = verifiedCache.edit();
                            Map<String, ?> cache = verifiedCache.getAll();
                            int remaining = cache.size();
                            // Keep unexpired entries while the cache holds fewer than 128 of them.
                            for(Map.Entry<String, ?> entry : cache.entrySet()) {
                                // Example: with 130 stored entries that are all unexpired, the
                                // first two visited are removed (130 to 129 to 128) and the rest
                                // are kept. Expired entries and entries that are not longs are
                                // always removed.
                                boolean fresh = entry.getValue() instanceof Long && (Long) entry.getValue() > now;
                                if(fresh) {
                                    if(remaining < 128) {
                                        continue;
                                    }
                                }

                                edit.remove(entry.getKey());
                                --remaining;
                            }

                            // Entries expire 86,400,000 ms (24 hours) after now. The removals and
                            // this put share one editor, so apply() writes them together and does
                            // not wait for the disk.
                            edit.putLong(key, now + 86400000L).apply();
                        }
                    }
                }

                if(!wasRendered) {
                    LiveTvActivity.firePlaybackEvent(activity, "first_frame", "rendered", 0);
                    // removeCallbacks runs before postDelayed so that at most one quality sample
                    // is pending, 30 seconds after the first frame.
                    LiveTvActivity.getMain(activity).removeCallbacks(LiveTvActivity.getPlaybackQualitySample(activity));
                    LiveTvActivity.getMain(activity).postDelayed(LiveTvActivity.getPlaybackQualitySample(activity), 30000L);
                }
            }
        }

        @Override
        public final void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public final void onSeekBackIncrementChanged(long incrementMs) {
        }

        @Override
        public final void onSeekForwardIncrementChanged(long incrementMs) {
        }

        @Override
        public final void onShuffleModeEnabledChanged(boolean enabled) {
        }

        @Override
        public final void onSkipSilenceEnabledChanged(boolean enabled) {
        }

        @Override
        public final void onSurfaceSizeChanged(int width, int height) {
        }

        @Override
        public final void onTimelineChanged(Timeline timeline, int reason) {
        }

        @Override
        public final void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        }

        @Override
        public final void onTracksChanged(Tracks tracks) {
            // The format scan runs only for the platform player while playback is wanted, and only
            // when there is at least one track group. The time of the first non-empty track list
            // is stored once.
            if(LiveTvActivity.isWantsPlayback(activity) && LiveTvActivity.getVideo(activity) == LiveTvActivity.getPlatformVideo(activity) && !tracks.getGroups().isEmpty()) {
                if(LiveTvActivity.getPlatformFormatAt(activity) == 0L) {
                    LiveTvActivity.setPlatformFormatAt(activity, SystemClock.elapsedRealtime());
                }

                Iterator<Tracks.Group> groups = tracks.getGroups().iterator();
                String problem = null;
                groupLoop:
                while(groups.hasNext()) {
                    Tracks.Group group = groups.next();
                    int length = group.length;
                    int type = group.getMediaTrackGroup().type;
                    // Only track types 1 (audio) and 2 (video) in media3 are checked.
                    if(type != 1 && type != 2) {
                        continue;
                    }

                    for(int track = 0; track < length; track++) {
                        Format format = group.getTrackFormat(track);
                        // MPEG-1 Layer II audio ends the scan at once with this problem.
                        if("audio/mpeg-L2".equals(format.sampleMimeType)) {
                            problem = "format_mp2_audio";
                            break groupLoop;
                        }

                        if("video/avc".equals(format.sampleMimeType)) {
                            for(byte[] data : (List<byte[]>) format.initializationData) {
                                for(int pos = 0; pos < data.length; pos++) {
                                    // Locate an SPS NAL unit, with or without an Annex B start code.
                                    int nal;
                                    // A NAL header's low five bits give its type, and 7 is SPS. An
                                    // SPS is taken at offset 0 when the buffer starts with its
                                    // header. Otherwise a 3-byte (00 00 01) or 4-byte (00 00 00
                                    // 01) start code at pos points to the NAL at pos+3 or pos+4.
                                    // Example: 00 00 00 01 67 at pos 0 gives nal 4, and 0x67 &
                                    // 0x1f is 7. The nal < data.length guard keeps the reads of
                                    // pos+1 and pos+2 in bounds.
                                    if(pos == 0 && (data[pos] & 0x1f) == 7) {
                                        nal = 0;
                                    }
                                    else {
                                        nal = pos + 3;
                                        if(nal < data.length && data[pos] == 0 && data[pos + 1] == 0) {
                                            byte third = data[pos + 2];
                                            if(third != 1) {
                                                int afterLongCode = pos + 4;
                                                if(afterLongCode < data.length && third == 0 && data[nal] == 1) {
                                                    nal = afterLongCode;
                                                }
                                                else {
                                                    nal = -1;
                                                }
                                            }
                                        }
                                        else {
                                            nal = -1;
                                        }
                                    }

                                    // A cleared frame_mbs_only_flag marks interlaced H.264. An SPS
                                    // that fails to parse is skipped rather than aborting the
                                    // scan.
                                    if(nal >= 0 && (data[nal] & 0x1f) == 7) {
                                        try {
                                            if(!NalUnitUtil.parseSpsNalUnit(data, nal, data.length).frameMbsOnlyFlag) {
                                                problem = "format_interlaced_h264";
                                                break groupLoop;
                                            }
                                        }
                                        catch(RuntimeException ignored) {
                                        }
                                    }
                                }
                            }
                        }

                        // Support levels below 4, media3's "handled", mark the format as
                        // unsupported, but this applies only to groups with exactly one track.
                        if(length == 1 && group.getTrackSupport(track) < 4) {
                            problem = "format_unsupported_".concat(group.getMediaTrackGroup().type == 1 ? "audio" : "video");
                            break groupLoop;
                        }
                    }
                }

                // When a problem is found and the switch to compatibility succeeds, the
                // ready-state track check below is skipped. A failed switch falls through to it.
                if(problem != null && LiveTvActivity.bridgeSwitchToCompatibility(activity, problem)) {
                    return;
                }
            }

            if(!LiveTvActivity.isWantsPlayback(activity)) {
                return;
            }

            // Video tracks are only checked once the player is in state 3, ready.
            if(LiveTvActivity.getVideo(activity).getPlaybackState() != 3) {
                return;
            }

            LiveTvActivity.checkVideoTracksNow(activity);
        }

        @Override
        public final void onVideoSizeChanged(VideoSize videoSize) { LiveTvActivity.applyVideoAspectRatioStatic(activity, videoSize); }

        @Override
        public final void onVolumeChanged(float volume) {
        }

        @Override
        public final void onCues (List list) {
        }

        @Override
        public final void onPositionDiscontinuity (Player.PositionInfo position1, Player.PositionInfo position2, int reason) {
        }
    }
