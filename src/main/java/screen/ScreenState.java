package screen;

import android.app.Activity;

/**
 * Whether the host activity is told when the player enters or leaves fullscreen.
 */
public final class ScreenState {
    private ScreenState() {
    }

    public static boolean reportsFullscreen(Activity activity) {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }
}
