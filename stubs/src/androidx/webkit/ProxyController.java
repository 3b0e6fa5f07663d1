// Stand-in for androidx.webkit (not served): only the members the app calls.
package androidx.webkit;

import androidx.webkit.internal.ProxyControllerImpl;

import java.util.concurrent.Executor;

/**
 * Sets or clears the proxy every WebView of the process uses; listener runs on executor once the
 * change is in effect. Check WebViewFeature "PROXY_OVERRIDE" first.
 */
public abstract class ProxyController {
    public ProxyController() {
    }

    /** Throws UnsupportedOperationException when the WebView has no PROXY_OVERRIDE. */
    public static ProxyController getInstance() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            throw new UnsupportedOperationException("Proxy override not supported");
        }
        return LAZY_HOLDER.INSTANCE;
    }

    public abstract void setProxyOverride(ProxyConfig proxyConfig, Executor executor, Runnable listener);

    public abstract void clearProxyOverride(Executor executor, Runnable listener);

    private static final class LAZY_HOLDER {
        static final ProxyController INSTANCE = new ProxyControllerImpl();
    }
}
