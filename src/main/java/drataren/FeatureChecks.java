/*
 * Looks up WebView features by their public name and reports whether any of them is available, and
 * also hands out the shared proxy controller. The feature check reads the registry of known
 * features, keeps those whose public name matches, and asks each one about framework or WebView
 * support.
 */
package drataren;

import androidx.webkit.ProxyController;
import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.ConditionallySupportedFeature;
import androidx.webkit.internal.WebViewFeatureInternal;

import java.util.Collection;
import java.util.HashSet;

public abstract class FeatureChecks {

    /** Throws UnsupportedOperationException when the WebView lacks proxy override support. */
    public static ProxyController defaultConfig() {
        return ProxyController.getInstance();
    }

    /**
     * Collects every registered feature whose public name equals s. It returns true as soon as one
     * of them is supported by the framework or by the WebView, and false if none is.
     */
    public static boolean isFeatureSupported(String s) {
        // Reading a registry field makes sure the registry class is initialized first.
        ApiFeature.NoFramework registered = WebViewFeatureInternal.PROXY_OVERRIDE;
        Collection collection = ApiFeature.values();
        HashSet hashSet = new HashSet();
        for (ConditionallySupportedFeature next : (Collection<ConditionallySupportedFeature>) collection) {
            if (next.getPublicFeatureName().equals(s)) {
                hashSet.add(next);
            }
        }
        // A name that matches nothing throws instead of returning false. A null name also fails
        // here, because concat(null) throws NullPointerException.
        if (hashSet.isEmpty()) {
            throw new RuntimeException("Unknown feature ".concat(s));
        }
        for (ConditionallySupportedFeature next : (HashSet<ConditionallySupportedFeature>) hashSet) {
            ApiFeature entry = (ApiFeature) next;
            if (entry.isSupportedByFramework() || entry.isSupportedByWebView()) {
                return true;
            }
        }
        return false;
    }
}
