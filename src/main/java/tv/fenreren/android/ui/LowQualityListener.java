/*
 * Watches Media3 playback analytics and, when many video frames are dropped, caps video track
 * selection at 640x360 and 1.2 Mbit/s and records in shared preferences that low quality is
 * required. The cap is applied at most once per listener, because lowQualityApplied starts from
 * the constructor's value and is set before the parameters change. The other callbacks change no
 * state.
 */
package tv.fenreren.android.ui;

import android.content.Context;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

public final class LowQualityListener implements AnalyticsListener {
    /**
     * When false, dropped frames never trigger the cap.
     */
    public final boolean checkEnabled;
    public final DefaultTrackSelector trackController;
    public final Context context;
    /**
     * True once the cap is applied, or from the start if the caller passes true, which blocks any
     * further attempt.
     */
    public boolean lowQualityApplied;

    public LowQualityListener(boolean initialLowQualityApplied, boolean enabled, DefaultTrackSelector trackController, Context context) {
        checkEnabled = enabled;
        this.trackController = trackController;
        this.context = context;
        lowQualityApplied = initialLowQualityApplied;
    }

    @Override
    public final void onVideoDecoderInitialized(EventTime eventTime, String name, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public final void onVideoEnabled(EventTime eventTime, DecoderCounters counters) {
    }

    @Override
    public final void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData format) {
    }

    // Limits video size and bitrate once the rate reaches five per second over at least one second.
    @Override
    public final void onDroppedVideoFrames(EventTime eventTime, int count, long elapsedMs) {
        // Whole frames per second for this batch, or 0 when either input is non-positive; e.g. 30
        // drops in 4000 ms gives 7, enough for the cap, while 20 in 5000 ms gives 4 and is not.
        long ratePerSecond = elapsedMs <= 0L || count <= 0 ? 0L : count * 1000L / elapsedMs;
        // The batch also needs at least 20 dropped frames, and any failed condition leaves the
        // track parameters untouched.
        if (!checkEnabled || lowQualityApplied || elapsedMs < 1000L || count < 20 || ratePerSecond < 5L) {
            return;
        }
        // Marked before the parameters change, so a later report cannot apply the cap again.
        lowQualityApplied = true;
        DefaultTrackSelector trackController = this.trackController;
        DefaultTrackSelector.Parameters current = trackController.getParameters();
        // buildUpon keeps every other selection setting, so only the size and bitrate limits
        // become narrower.
        DefaultTrackSelector.Parameters.Builder builder = current.buildUpon();
        builder.setMaxVideoSize(640, 360);
        builder.setMaxVideoBitrate(1_200_000);
        trackController.setParameters(builder.build());
        android.content.SharedPreferences prefs = context.getSharedPreferences("vod_decoder_preference_v1", Context.MODE_PRIVATE);
        // apply() writes the flag asynchronously and does not block the callback.
        prefs.edit().putBoolean("low_quality_required", true).apply();
    }

    @Override
    public final void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation reuse) {
        String id = format.codecs;
        String container = format.sampleMimeType;
        if (container != null) {
            container.replace('/', '_');
        }
    }

    @Override
    public final void onUpstreamDiscarded(EventTime eventTime, MediaLoadData format) {
    }

    @Override
    public final void onBandwidthEstimate(EventTime eventTime, int count, long elapsedMs, long bitrateEstimate) {
    }

    @Override
    public final void onEvents(Player player, Events events) {
    }

    @Override
    public final void onPlayerError(EventTime eventTime, PlaybackException error) {
    }

    @Override
    public final void onPositionDiscontinuity(EventTime eventTime, int reason) {
    }

    @Override
    public final void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
    }
}
