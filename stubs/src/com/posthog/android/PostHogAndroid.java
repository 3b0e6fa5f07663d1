// Stand-in for the PostHog Android SDK (not served): only the members the app calls.
package com.posthog.android;

import android.content.Context;
import android.os.Build;

import com.posthog.PostHog;
import com.posthog.internal.PostHogContext;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Prepares a PostHogAndroidConfig for this app (storage under the app's cache dir, a device
 * context with os, device and app properties) and sets up the shared PostHog instance with it.
 */
public final class PostHogAndroid {
    public static final Object lock = new Object();

    private PostHogAndroid() {
    }

    public static <T extends PostHogAndroidConfig> void setup(Context context, T config) {
        synchronized (lock) {
            setupAndroidConfig(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                    config);
            PostHog.Companion.setup(config);
        }
    }

    /** The Android part of setup alone: storage paths and the device context. */
    public static void setupAndroidConfig(Context context, PostHogAndroidConfig config) {
        File cache = new File(context.getCacheDir(), "posthog-disk-queue");
        if (config.getStoragePrefix() == null) {
            config.setStoragePrefix(cache.getAbsolutePath());
        }
        if (config.getReplayStoragePrefix() == null) {
            config.setReplayStoragePrefix(new File(context.getCacheDir(), "posthog-disk-replay-queue").getAbsolutePath());
        }
        // Unlike the real SDK, this setup adds no Android integrations (lifecycle, screen views,
        // replay) to the config, so those switches change nothing here.
        config.setSdkName("posthog-android");
        Map<String, Object> staticContext = new HashMap<>();
        staticContext.put("$os_name", "Android");
        staticContext.put("$os_version", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        staticContext.put("$device_manufacturer", String.valueOf(Build.MANUFACTURER));
        staticContext.put("$device_model", String.valueOf(Build.MODEL));
        staticContext.put("$app_namespace", context.getPackageName());
        config.setContext(new PostHogContext() {
            @Override
            public Map<String, Object> getStaticContext() {
                return staticContext;
            }

            @Override
            public Map<String, Object> getDynamicContext() {
                Map<String, Object> dynamic = new HashMap<>();
                dynamic.put("$locale", Locale.getDefault().toString());
                return dynamic;
            }

            @Override
            public Map<String, Object> getSdkInfo() {
                Map<String, Object> sdk = new HashMap<>();
                sdk.put("$lib", "posthog-android");
                return sdk;
            }
        });
    }
}
