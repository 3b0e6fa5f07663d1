// Stand-in for an unidentified SDK's type (the push registrar's stored subscription; DispatchRunnable
// kinds 8/9 only), under the name its caller uses: only the members called. No caller edited.
package j7;

/** One push subscription: d the API key, b the app id, c the push token (null until one is known). */
public final class p0_2 {
    public final String apiKey;
    public final String appId;
    public final String token;

    public p0_2(String apiKey, String appId, String token) {
        this.apiKey = apiKey;
        this.appId = appId;
        this.token = token;
    }

    /** The same subscription with another token, e.g. a(s, null) clears it. */
    public static p0_2 a(p0_2 subscription, String token) {
        return new p0_2(subscription.apiKey, subscription.appId, token);
    }

    public String b() {
        return appId;
    }

    public String c() {
        return token;
    }

    public String d() {
        return apiKey;
    }
}
