package tv.fenreren.android.livetv;

import android.view.View;

/**
 * The live-TV and DVR focus style for buttons and rows: a focused view grows to 106 % and is fully
 * opaque; an unfocused one returns to 100 % at 85 % opacity.
 */
public final class FocusHelper {
    public static final float FOCUSED_SCALE = 1.06f;

    private FocusHelper() {
    }

    public static void applyFocus(View view, boolean focused) {
        float scale = focused ? FOCUSED_SCALE : 1.0f;
        view.animate().scaleX(scale).scaleY(scale).setDuration(120L).start();
        view.setAlpha(focused ? 1.0f : 0.85f);
    }
}
