// Stand-in for androidx.webkit (not served): only the members the app calls.
package androidx.webkit.internal;

import java.util.Set;

/** The features the stand-in knows; a public name may stand for several of them. */
public final class WebViewFeatureInternal {
    /**
     * Only these three names are known, so any other androidx.webkit feature name throws here
     * instead of being answered.
     */
    public static final ApiFeature.NoFramework DOCUMENT_START_SCRIPT =
            new ApiFeature.NoFramework("DOCUMENT_START_SCRIPT", "DOCUMENT_START_SCRIPT:1");
    public static final ApiFeature.NoFramework WEB_MESSAGE_LISTENER =
            new ApiFeature.NoFramework("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_LISTENER");
    public static final ApiFeature.NoFramework PROXY_OVERRIDE =
            new ApiFeature.NoFramework("PROXY_OVERRIDE", "PROXY_OVERRIDE:3");

    private WebViewFeatureInternal() {
    }

    /** True when any feature of that public name is supported; an unknown name throws. */
    public static boolean isSupported(String publicFeatureValue) {
        Set<ApiFeature> all = ApiFeature.values();
        boolean known = false;
        for (ApiFeature feature : all) {
            if (feature.getPublicFeatureName().equals(publicFeatureValue)) {
                known = true;
                if (feature.isSupported()) {
                    return true;
                }
            }
        }
        if (!known) {
            throw new RuntimeException("Unknown feature " + publicFeatureValue);
        }
        return false;
    }

    /** Throws getUnsupportedOperationException() unless the feature is supported. */
    public static void require(String publicFeatureValue) {
        if (!isSupported(publicFeatureValue)) {
            throw getUnsupportedOperationException();
        }
    }

    public static UnsupportedOperationException getUnsupportedOperationException() {
        return new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }
}
