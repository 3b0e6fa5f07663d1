package app.foreground;

import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Device-quirk checks for the video paths. Each answers true only for a device whose model
 * ("manufacturer/model", lower case, e.g. "amazon/aftmm") is listed in its quirk set; every other
 * device takes the standard path (all false). The sets start empty: entries are added as devices
 * are found to need them.
 */
public final class Checks {
    /** Devices whose platform player view must not use the legacy (surface) path. */
    public static final Set<String> LEGACY_PATH_QUIRKS = Collections.synchronizedSet(new HashSet<>());
    /** Devices whose LibVLC output must be forced to "android-display". */
    public static final Set<String> ANDROID_DISPLAY_VOUT_QUIRKS = Collections.synchronizedSet(new HashSet<>());
    /** Devices on which the VOD player view may not use a texture view. */
    public static final Set<String> TEXTURE_VIEW_QUIRKS = Collections.synchronizedSet(new HashSet<>());
    /** Devices restricted to the surface path after a decoder fallback. */
    public static final Set<String> RESTRICTED_QUIRKS = Collections.synchronizedSet(new HashSet<>());

    /**
     * Static checks only; this class is never instantiated.
     */
    private Checks() {
    }

    /** "manufacturer/model" of this device in lower case, e.g. "google/chromecast". */
    public static String deviceKey() {
        // String.valueOf turns a null build field into "null". Locale.US keeps lower-casing the
        // same in every locale (for example Turkish, with its dotted i).
        return (String.valueOf(Build.MANUFACTURER) + "/" + String.valueOf(Build.MODEL)).toLowerCase(Locale.US);
    }

    public static boolean useLegacyPath() {
        // The key is formed again on each call. Entries must be lower case and in
        // "manufacturer/model" form, or they never match.
        return LEGACY_PATH_QUIRKS.contains(deviceKey());
    }

    public static boolean needsAndroidDisplayVout() {
        return ANDROID_DISPLAY_VOUT_QUIRKS.contains(deviceKey());
    }

    public static boolean isRestricted() {
        return RESTRICTED_QUIRKS.contains(deviceKey());
    }

    public static boolean avoidTextureView() {
        return TEXTURE_VIEW_QUIRKS.contains(deviceKey());
    }

    /** Throws IllegalStateException if the device key cannot be formed (no build fields). */
    public static void verify() {
        if (deviceKey().isEmpty()) {
            throw new IllegalStateException("Unknown device");
        }
    }
}
