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

    public static Player create(Activity activity, long bufferTimeoutMs, IndexedRunnable onFrame, boolean textureSurface) {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }
}
