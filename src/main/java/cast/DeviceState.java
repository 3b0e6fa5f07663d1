package cast;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.ImageButton;

/**
 * The player's picture-in-picture button (not Google Cast): it is offered only where the device
 * supports PiP (API 26+ with FEATURE_PICTURE_IN_PICTURE), and a click runs the given action.
 */
public final class DeviceState {
    private DeviceState() {
    }

    public static boolean isAvailable(Context context) {
        // Short-circuits, so the feature query is skipped below API 26.
        return Build.VERSION.SDK_INT >= 26
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    public static ImageButton createButton(Context context, Runnable action) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(android.R.drawable.ic_menu_crop);
        // ARGB black at alpha 0x99, about 60% opaque.
        button.setBackgroundColor(0x99000000);
        button.setContentDescription("Picture in picture");
        // Focusable so a D-pad or remote can reach it. Callers check isAvailable; this method does
        // not.
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        return button;
    }
}
