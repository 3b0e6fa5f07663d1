// Stand-in for androidx.webkit (not served): only the members the app calls.
package androidx.webkit.internal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A feature available from the framework (at some SDK level) or from the WebView provider, which
 * reports its features by public name. Every feature made is listed in values().
 */
public abstract class ApiFeature implements ConditionallySupportedFeature {
    private static final Set<ApiFeature> VALUES = new HashSet<>();

    private final String publicFeatureValue;
    private final String internalFeatureValue;

    ApiFeature(String publicFeatureValue, String internalFeatureValue) {
        this.publicFeatureValue = publicFeatureValue;
        this.internalFeatureValue = internalFeatureValue;
        synchronized (VALUES) {
            VALUES.add(this);
        }
    }

    public static Set<ApiFeature> values() {
        synchronized (VALUES) {
            return Collections.unmodifiableSet(new HashSet<>(VALUES));
        }
    }

    @Override
    public String getPublicFeatureName() {
        return publicFeatureValue;
    }

    @Override
    public boolean isSupported() {
        return isSupportedByFramework() || isSupportedByWebView();
    }

    public abstract boolean isSupportedByFramework();

    public boolean isSupportedByWebView() {
        return WebViewGlueCommunicator.getFactory().getWebViewFeatures().contains(internalFeatureValue);
    }

    /** A feature only the WebView provider can supply. */
    public static class NoFramework extends ApiFeature {
        NoFramework(String publicFeatureValue, String internalFeatureValue) {
            super(publicFeatureValue, internalFeatureValue);
        }

        @Override
        public final boolean isSupportedByFramework() {
            return false;
        }
    }
}
