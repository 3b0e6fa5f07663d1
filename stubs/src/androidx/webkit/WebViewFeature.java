// Stand-in for androidx.webkit (not served): only the members the app calls.
package androidx.webkit;

import androidx.webkit.internal.WebViewFeatureInternal;

/** Feature names the app checks before using a WebViewCompat call, e.g. "PROXY_OVERRIDE". */
public final class WebViewFeature {
    public static final String PROXY_OVERRIDE = "PROXY_OVERRIDE";
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {
    }

    /** Throws for a name that is not a feature, rather than answering false. */
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeatureInternal.isSupported(feature);
    }
}
