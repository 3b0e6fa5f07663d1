// Stand-in for androidx.webkit (not served): only the members the app calls.
package androidx.webkit.internal;

import java.util.Set;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;

/** The WebView provider's side of androidx.webkit: its features and controllers. */
public interface WebViewProviderFactory {
    /** Internal feature names, e.g. "PROXY_OVERRIDE:3". */
    Set<String> getWebViewFeatures();

    ProxyControllerBoundaryInterface getProxyController();
}
