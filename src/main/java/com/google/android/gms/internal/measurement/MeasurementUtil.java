package com.google.android.gms.internal.measurement;

import android.app.ActivityManager;
import android.content.Context;

/**
 * The app's low-end device test: the system reports a low-RAM device (ActivityManager
 * isLowRamDevice), e.g. a 1 GB TV stick.
 */
public final class MeasurementUtil {
    private MeasurementUtil() {}

    public static boolean isLowEndDevice(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager counts as not low-end.
        return manager != null && manager.isLowRamDevice();
    }
}
