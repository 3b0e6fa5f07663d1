/*
 * Reports whether the activity is actually playing the media this condition was built for.
 */
package tv.fenreren.android.livetv;

import java.util.function.BooleanSupplier;

public final class PlaybackReadyCondition implements BooleanSupplier {
    public final PlayerEventListener listener;
    public final String mediaId;

    public PlaybackReadyCondition(PlayerEventListener listener, String mediaId) {
        this.listener = listener;
        this.mediaId = mediaId;
    }

    @Override
    public boolean getAsBoolean() {
        // The checks short-circuit in order, so the player is queried only after the activity is
        // active, wants playback, still has this media pending and is not buffering; a null
        // pending id gives false.
        return LiveTvActivity.isActive(listener.activity)
                && LiveTvActivity.isWantsPlayback(listener.activity)
                && mediaId.equals(LiveTvActivity.getPendingMediaId(listener.activity))
                && !LiveTvActivity.isBuffering(listener.activity)
                && LiveTvActivity.getVideo(listener.activity).isPlaying()
                && LiveTvActivity.getVideo(listener.activity).getPlayWhenReady()
                && LiveTvActivity.getVideo(listener.activity).getPlaybackSuppressionReason() == 0;
    }
}
