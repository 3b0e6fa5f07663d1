/*
 * Media3 analytics listener that works on behalf of one LiveTvActivity. Of all its overrides, only
 * video decoder initialization does anything: it hands the decoder name to the activity through a
 * static setter.
 */
package tv.fenreren.android.livetv;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaLoadData;

public final class LiveTvEventListener implements AnalyticsListener {
    public final LiveTvActivity activity;

    public LiveTvEventListener(LiveTvActivity activity) { this.activity = activity; }

    /**
     * Every other callback, including errors and video size changes, has an empty body, so those
     * events have no effect through this listener.
     */
    @Override public final void onPlayerError(EventTime eventTime, PlaybackException error) {}
    @Override public final void onVideoSizeChanged(EventTime eventTime, VideoSize size) {}
    @Override public final void onBandwidthEstimate(EventTime event, int type, long value, long bitrateEstimate) {}
    @Override public final void onEvents(Player tracks, Events selection) {}
    @Override public final void onDroppedVideoFrames(EventTime eventTime, int type, long value) {}
    @Override public final void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation reuse) {}
    @Override public final void onVideoEnabled(EventTime eventTime, DecoderCounters counters) {}
    /**
     * Each new video decoder's name replaces the one the activity held before; the initialization
     * timestamp and duration are not used.
     */
    @Override public final void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) { LiveTvActivity.setPlatformDecoderName(activity, decoderName); }
    @Override public final void onPositionDiscontinuity(EventTime eventTime, int reason) {}
    @Override public final void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData load) {}
    @Override public final void onUpstreamDiscarded(EventTime event, MediaLoadData load) {}
}
