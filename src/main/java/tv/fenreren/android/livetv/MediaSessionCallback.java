/*
 * Maps media session transport controls onto LiveTvActivity's own play, pause and stop handling.
 * Stop is handled as a pause with reason "user_stop".
 */
package tv.fenreren.android.livetv;

import android.media.session.MediaSession;

/**
 * MediaSession callbacks that forward transport controls to LiveTvActivity.
 */
public final class MediaSessionCallback extends MediaSession.Callback {
    public final LiveTvActivity activity;
    public MediaSessionCallback(LiveTvActivity activity) { this.activity = activity; }
    @Override public void onPlay() { LiveTvActivity.resumeFromControls(activity); }
    @Override public void onPause() { LiveTvActivity.invokePauseFromControls(activity); }
    @Override public void onStop() { LiveTvActivity.pausePlaybackForReason(activity, "user_stop"); }
    @Override public void onSeekTo(long positionMs) {
        // Seeks are dropped unless playback is wanted and the stream lease is still valid.
        if (LiveTvActivity.isWantsPlayback(activity) && LiveTvActivity.isLeaseValid(activity)) {
            LiveTvActivity.getVideo(activity).seekTo(positionMs);
        }
    }
}
