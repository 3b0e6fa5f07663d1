// Stand-in for androidx.webkit (not served): only the members the app calls.
package androidx.webkit.internal;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.util.List;
import java.util.concurrent.Executor;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;

/** ProxyController over the provider's boundary controller, fetched on first use. */
public class ProxyControllerImpl extends ProxyController {
    private ProxyControllerBoundaryInterface boundaryInterface;

    public ProxyControllerImpl() {
    }

    @Override
    public void setProxyOverride(ProxyConfig proxyConfig, Executor executor, Runnable listener) {
        if (!WebViewFeatureInternal.PROXY_OVERRIDE.isSupportedByWebView()) {
            throw WebViewFeatureInternal.getUnsupportedOperationException();
        }
        List<ProxyConfig.ProxyRule> rules = proxyConfig.getProxyRules();
        String[][] proxyRules = new String[rules.size()][2];
        for (int i = 0; i < rules.size(); i++) {
            proxyRules[i][0] = rules.get(i).getSchemeFilter();
            proxyRules[i][1] = rules.get(i).getUrl();
        }
        String[] bypassRules = proxyConfig.getBypassRules().toArray(new String[0]);
        // This stub always passes the reverse-bypass flag; androidx.webkit passes it only where
        // PROXY_OVERRIDE_REVERSE_BYPASS is supported.
        getBoundaryInterface().setProxyOverride(proxyRules, bypassRules, listener, executor,
                proxyConfig.isReverseBypassEnabled());
    }

    @Override
    public void clearProxyOverride(Executor executor, Runnable listener) {
        if (!WebViewFeatureInternal.PROXY_OVERRIDE.isSupportedByWebView()) {
            throw WebViewFeatureInternal.getUnsupportedOperationException();
        }
        getBoundaryInterface().clearProxyOverride(listener, executor);
    }

    private synchronized ProxyControllerBoundaryInterface getBoundaryInterface() {
        if (boundaryInterface == null) {
            boundaryInterface = WebViewGlueCommunicator.getFactory().getProxyController();
        }
        return boundaryInterface;
    }
}
