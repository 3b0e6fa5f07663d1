// Stand-in for org.chromium.support_lib_boundary (not served; the WebView side of androidx.webkit): only the members the app calls.
package org.chromium.support_lib_boundary;

import java.util.concurrent.Executor;

/** The WebView's proxy-override controller; each change runs listener on executor when applied. */
public interface ProxyControllerBoundaryInterface {
    /** proxyRules holds {schemeFilter, url} pairs, e.g. {"*", "http://127.0.0.1:8080"}. */
    void setProxyOverride(String[][] proxyRules, String[] bypassRules, Runnable listener,
            Executor executor, boolean reverseBypass);

    void clearProxyOverride(Runnable listener, Executor executor);
}
