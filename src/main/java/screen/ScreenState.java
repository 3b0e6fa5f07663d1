package screen;

import android.app.Activity;

/**
 * Whether the host activity is told when the player enters or leaves fullscreen.
 */
public final class ScreenState {
    private ScreenState() {
    }

    /**
     * Subclasses of MainActivity also return true, and every other activity returns false.
     */
    public static boolean reportsFullscreen(Activity activity) {
        // Only the main screen hides its own top bar when the player goes fullscreen.
        return activity instanceof tv.fenreren.android.MainActivity;
    }
}
