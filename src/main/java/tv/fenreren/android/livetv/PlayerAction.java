/*
 * Runs one LiveVlcPlayer operation chosen by action code. Code 0 checks playback, 1 stops or
 * pauses, and 2 updates status. Code 3 builds a libVLC Media for the current item with decoding,
 * demux and caching options and hands it to a CheckLeaseTask. Code 4 applies subtitle and audio
 * tracks, then posts code 5, and any other code calls onTracksUpdated.
 */
package tv.fenreren.android.livetv;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.media3.common.MediaItem;
import playback.CheckLeaseTask;

import org.videolan.libvlc.Media;

/** Media action invoked from the player handler. */
public final class PlayerAction implements Runnable {
    public final int action;
    public final LiveVlcPlayer player;

    public PlayerAction(LiveVlcPlayer player, int action) {
        this.action = action;
        this.player = player;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                LiveVlcPlayer player = this.player;
                player.checkPlayback();
                return;
            }
            case 1: {
                LiveVlcPlayer player = this.player;
                // A pending stop takes precedence; pausing happens only while media is active.
                if (player.stopPending) {
                    player.stopPlayback();
                } else if (player.mediaActive) {
                    player.mediaPlayer.pause();
                }
                return;
            }
            case 2: {
                LiveVlcPlayer player = this.player;
                player.updateStatus();
                return;
            }
            case 3: {
                LiveVlcPlayer player = this.player;
                MediaItem current = player.currentItem;
                // Without a current item that has a local configuration there is no URI, and
                // nothing is done.
                if (current != null && current.localConfiguration != null) {
                    // Playback statistics and the start time are reset so they count only for the
                    // new media.
                    player.statsLastTime = 0L;
                    player.statsReadBytes = 0L;
                    player.statsDemuxBytes = 0L;
                    player.statsStallCount = 0;
                    player.mediaStartTime = SystemClock.elapsedRealtime();
                    player.statsDecodedVideo = 0L;
                    player.statsDisplayedPictures = 0L;
                    player.statsLostPictures = 0L;
                    player.statsDecodedAudio = 0L;
                    player.statsPlayedAudio = 0L;
                    player.statsLostAudio = 0L;
                    player.statsCorruptedCount = 0;
                    player.media = new Media(player.libVlc, player.currentItem.localConfiguration.uri);
                    // The second argument is libVLC's force flag; passing false lets libVLC fall
                    // back to software decoding.
                    player.media.setHWDecoderEnabled(player.hardwareDecoding, false);
                    player.media.addOption(":no-mediacodec-audio");
                    if (!player.settings.audioLanguages.isEmpty()) {
                        // Languages are joined with commas, e.g. ["eng", "spa"] gives
                        // ":audio-language=eng,spa".
                        player.media.addOption(":audio-language=" + TextUtils.join(",", player.settings.audioLanguages));
                    }
                    String demuxOption;
                    // Either avformat flag selects the avformat demuxer over ts; with no flag set,
                    // no demux option is added and libVLC chooses.
                    if (player.avformatDemux || player.avformatFallback) {
                        demuxOption = ":demux=avformat";
                    } else {
                        if (player.tsDemux) {
                            demuxOption = ":demux=ts";
                        } else {
                            demuxOption = null;
                        }
                    }
                    if (demuxOption != null) {
                        player.media.addOption(demuxOption);
                    }
                    // Added whenever tsDemux is set, even when avformat was chosen above.
                    if (player.tsDemux) {
                        player.media.addOption(":clock-jitter=0");
                    }
                    if (!player.hardwareDecoding) {
                        player.media.addOption(":codec=avcodec,all");
                    }
                    player.media.addOption(":deinterlace=-1");
                    player.media.addOption(":deinterlace-mode=blend");
                    // Base caching values come from networkCacheMs; in low-latency mode fixed
                    // caching options are added after them.
                    player.media.addOption(":network-caching=" + player.networkCacheMs);
                    player.media.addOption(":live-caching=" + player.networkCacheMs);
                    if (player.lowLatency) {
                        player.media.addOption(":network-caching=500");
                        player.media.addOption(":live-caching=1000");
                        player.media.addOption(":file-caching=300");
                    }
                    // The version and Media are captured at this point and passed to the task
                    // along with the player.
                    int playVersion = player.playVersion;
                    Media media = player.media;
                    // The state is marked active and playing, with no error, before the task is
                    // queued.
                    player.mediaActive = true;
                    player.playState = 2;
                    player.lastError = null;
                    player.runAsync(new CheckLeaseTask(playVersion, 3, player, media));
                }
                return;
            }
            case 4: {
                LiveVlcPlayer player = this.player;
                player.applySubtitleTracks(player.media, player.mediaPlayer.getSpuTracks());
                player.applyAudioTracks(player.media, player.mediaPlayer.getAudioTracks());
                // Posting code 5 makes onTracksUpdated run on the handler's thread after the
                // tracks are applied.
                player.handler.post(new PlayerAction(player, 5));
                return;
            }
            default: {
                LiveVlcPlayer player = this.player;
                player.onTracksUpdated();
            }
        }
    }
}
