// Stand-in for a posthog-android callback handle (not served; ProxyRequests.initAnalytics builds
// `new AnalyticsHandle(9)` and stores it in PostHogAndroidConfig.handle, which only keeps it).
package helpers;

/** An R8 kind-numbered callback the SDK config keeps; kind 9 is the one the app passes. */
public final class AnalyticsHandle {
    public final int kind;

    public AnalyticsHandle(int kind) {
        this.kind = kind;
    }
}
