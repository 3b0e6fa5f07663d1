/*
 * Computes once, at class load, whether the device's manufacturer is Amazon and its model is AFTM
 * or AFTB.
 */
package device.compat;

import android.os.Build;

import androidx.media3.decoder.CryptoConfig;

public abstract class AmazonDeviceFlags implements CryptoConfig {

    public static final boolean isAmazonFireTv;

    static {
        boolean value = false;
        if ("Amazon".equals(Build.MANUFACTURER) && ("AFTM".equals(Build.MODEL) || "AFTB".equals(Build.MODEL))) {
            value = true;
        }
        isAmazonFireTv = value;
    }
}
