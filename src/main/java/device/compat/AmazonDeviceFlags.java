package device.compat;

import android.os.Build;

import base.CompatFlags;

public abstract class AmazonDeviceFlags implements CompatFlags {

    public static final boolean isAmazonFireTv;

    static {
        boolean value = false;
        if ("Amazon".equals(Build.MANUFACTURER) && ("AFTM".equals(Build.MODEL) || "AFTB".equals(Build.MODEL))) {
            value = true;
        }
        isAmazonFireTv = value;
    }
}
