/*
 * Bridges two PlayerView callbacks to static LiveTvActivity methods: a fullscreen-button click
 * passes its on/off state to setLoadingVisible, and a controller visibility change passes the new
 * visibility value to replaceDecoderSurfaceAt.
 */
package tv.fenreren.android.livetv;

import androidx.media3.ui.PlayerView;

public final class LiveTvCallbacks implements PlayerView.FullscreenButtonClickListener, PlayerView.ControllerVisibilityListener {
    public final LiveTvActivity activity;

    public LiveTvCallbacks(LiveTvActivity activity) { this.activity = activity; }

    @Override
    public void onFullscreenButtonClick(boolean active) {
        LiveTvActivity.setLoadingVisible(activity, active);
    }

    @Override
    public void onVisibilityChanged(int max) {
        LiveTvActivity.replaceDecoderSurfaceAt(activity, max);
    }
}
