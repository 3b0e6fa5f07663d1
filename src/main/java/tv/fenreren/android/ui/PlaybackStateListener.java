package tv.fenreren.android.ui;

/**
 * Told of native playback state changes (VideoPlayerView.stateListener); no caller sets one yet.
 */
public interface PlaybackStateListener {
}
