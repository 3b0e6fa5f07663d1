package screen;

import android.app.Activity;

/** Full-screen helpers; enterImmersive hides the system bars as device.TvUtils does. */
public final class ScreenMode {
    private ScreenMode() {
    }

    /**
     * Delegates entirely to device.TvUtils, so any change to the behaviour belongs there.
     */
    public static void enterImmersive(Activity activity) {
        device.TvUtils.enterImmersive(activity);
    }
}
