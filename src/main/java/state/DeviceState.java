package state;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

/**
 * Whether the lock screen is showing over the activity; player gestures are ignored then.
 */
public final class DeviceState {
    private DeviceState() {
    }

    public static boolean isLocked(Activity activity) {
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // If the keyguard service is missing, the screen counts as unlocked, so gestures stay
        // enabled.
        return keyguard != null && keyguard.isKeyguardLocked();
    }
}
