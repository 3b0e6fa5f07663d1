package vlc;

import android.app.Activity;

import androidx.media3.common.Player;

import tv.fenreren.android.ui.IndexedRunnable;

/**
 * Builds the LibVLC-backed Media3 Player the native VOD player falls back to (decoder variant 2):
 * bufferTimeoutMs bounds start-up buffering, onFrame is told of video size changes, and
 * textureSurface says the view renders into a TextureView.
 */
public final class VlcPlayers {
    private VlcPlayers() {
    }

    /**
     * Each call builds a new player tied to the given activity and onFrame. Nothing is cached
     * between calls, so each caller gets its own instance.
     */
    public static Player create(Activity activity, long bufferTimeoutMs, IndexedRunnable onFrame, boolean textureSurface) {
        // The safe software path: VLC's own decoders (avcodec), drawn through GLES into a texture
        // surface; onFrame hears of the first picture and size changes.
        return new tv.fenreren.android.livetv.LiveVlcPlayer(activity, onFrame, true, textureSurface);
    }
}
