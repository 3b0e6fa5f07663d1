// Stand-in for the PostHog Android SDK (not served): only the members the app calls.
package com.posthog.android;

import com.posthog.PostHogConfig;
import com.posthog.android.replay.PostHogSessionReplayConfig;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.lang.reflect.Constructor;

/**
 * The core PostHogConfig plus the Android switches: lifecycle events, deep links, screen views
 * and the session-replay settings. The core settings start at the core library's defaults.
 */
public class PostHogAndroidConfig extends PostHogConfig {
    /** The app's callback handle (ProxyRequests.initAnalytics sets it; the SDK only keeps it). */
    public Object handle;

    private boolean captureApplicationLifecycleEvents;
    private boolean captureDeepLinks;
    private boolean captureScreenViews;
    private PostHogSessionReplayConfig sessionReplayConfig;

    public PostHogAndroidConfig(String apiKey) {
        this(apiKey, PostHogConfig.DEFAULT_HOST);
    }

    public PostHogAndroidConfig(String apiKey, String host) {
        this(apiKey, host, true, true, true, new PostHogSessionReplayConfig());
    }

    /**
     * A config for the given host (the app's only call passes "https://us.i.posthog.com") with the
     * given replay settings. The app names no API key, so the key stays blank and nothing is sent.
     */
    public PostHogAndroidConfig(String host, PostHogSessionReplayConfig sessionReplayConfig) {
        this("", host, true, true, true, sessionReplayConfig);
    }

    public PostHogAndroidConfig(String apiKey, String host, boolean captureApplicationLifecycleEvents,
            boolean captureDeepLinks, boolean captureScreenViews, PostHogSessionReplayConfig sessionReplayConfig) {
        super(apiKey, host, defaults().getDebug(), defaults().getOptOut(), defaults().getSendFeatureFlagEvent(),
                defaults().getFeatureFlagCalledCacheSize(), defaults().getPreloadFeatureFlags(),
                defaults().getEvaluationEnvironments(), defaults().getSetDefaultPersonProperties(),
                defaults().getRemoteConfig(), defaults().getFlushAt(), defaults().getMaxQueueSize(),
                defaults().getMaxBatchSize(), defaults().getFlushIntervalSeconds(), defaults().getEncryption(),
                defaults().getOnFeatureFlags(), defaults().getSessionReplay(), defaults().getPropertiesSanitizer(),
                defaults().getGetAnonymousId(), defaults().getReuseAnonymousId(), defaults().getPersonProfiles(),
                defaults().getSurveys(), defaults().getProxy(), defaults().getSurveysConfig(),
                defaults().getRemoteConfigProvider(), defaults().getQueueProvider(),
                defaults().getErrorTrackingConfig(), defaults().getReleaseIdentifier());
        this.captureApplicationLifecycleEvents = captureApplicationLifecycleEvents;
        this.captureDeepLinks = captureDeepLinks;
        this.captureScreenViews = captureScreenViews;
        this.sessionReplayConfig = sessionReplayConfig;
    }

    private static PostHogConfig defaults;

    /** A core config built with every default (through Kotlin's default-arguments constructor). */
    private static synchronized PostHogConfig defaults() {
        if (defaults == null) {
            try {
                Constructor<?> withDefaults = null;
                for (Constructor<?> c : PostHogConfig.class.getConstructors()) {
                    Class<?>[] types = c.getParameterTypes();
                    if (types.length > 0 && types[types.length - 1] == DefaultConstructorMarker.class) {
                        withDefaults = c;
                    }
                }
                Class<?>[] types = withDefaults.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    Class<?> t = types[i];
                    args[i] = t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0) : null;
                }
                args[0] = "";
                args[types.length - 2] = ~1; // every parameter after apiKey takes its default
                defaults = (PostHogConfig) withDefaults.newInstance(args);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("PostHogConfig defaults unavailable", e);
            }
        }
        return defaults;
    }

    public boolean getCaptureApplicationLifecycleEvents() {
        return captureApplicationLifecycleEvents;
    }

    public void setCaptureApplicationLifecycleEvents(boolean value) {
        captureApplicationLifecycleEvents = value;
    }

    public boolean getCaptureDeepLinks() {
        return captureDeepLinks;
    }

    public void setCaptureDeepLinks(boolean value) {
        captureDeepLinks = value;
    }

    public boolean getCaptureScreenViews() {
        return captureScreenViews;
    }

    public void setCaptureScreenViews(boolean value) {
        captureScreenViews = value;
    }

    public PostHogSessionReplayConfig getSessionReplayConfig() {
        return sessionReplayConfig;
    }

    public void setSessionReplayConfig(PostHogSessionReplayConfig value) {
        sessionReplayConfig = value;
    }
}
