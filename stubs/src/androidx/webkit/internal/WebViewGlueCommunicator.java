// Stand-in for androidx.webkit (not served): only the members the app calls.
// The provider is the stand-in WebView: it supports the features in WebViewFeatureInternal and
// keeps the process-wide proxy override.
package androidx.webkit.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;

/** Reaches the WebView provider. */
public final class WebViewGlueCommunicator {
    private WebViewGlueCommunicator() {
    }

    public static WebViewProviderFactory getFactory() {
        return LAZY_FACTORY_HOLDER.INSTANCE;
    }

    private static final class LAZY_FACTORY_HOLDER {
        static final WebViewProviderFactory INSTANCE = new StandInProvider();
    }

    private static final class StandInProvider implements WebViewProviderFactory {
        /**
         * This set is fixed here. In androidx.webkit, the features come from what the installed
         * WebView provider reports.
         */
        private final Set<String> features = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "DOCUMENT_START_SCRIPT:1", "WEB_MESSAGE_LISTENER", "PROXY_OVERRIDE:3")));
        private final ProxyControllerBoundaryInterface proxyController = new StandInProxyController();

        @Override
        public Set<String> getWebViewFeatures() {
            return features;
        }

        @Override
        public ProxyControllerBoundaryInterface getProxyController() {
            return proxyController;
        }
    }

    /** Keeps the current override; null rules mean none (direct connections). */
    private static final class StandInProxyController implements ProxyControllerBoundaryInterface {
        private String[][] proxyRules;
        private String[] bypassRules;
        private boolean reverseBypass;

        @Override
        public void setProxyOverride(String[][] proxyRules, String[] bypassRules, Runnable listener,
                Executor executor, boolean reverseBypass) {
            for (String[] rule : proxyRules) {
                if (rule.length != 2 || rule[1] == null || rule[1].isEmpty()) {
                    throw new IllegalArgumentException("A proxy rule is {schemeFilter, url}");
                }
            }
            synchronized (this) {
                this.proxyRules = proxyRules.clone();
                this.bypassRules = bypassRules.clone();
                this.reverseBypass = reverseBypass;
            }
            executor.execute(listener);
        }

        @Override
        public void clearProxyOverride(Runnable listener, Executor executor) {
            synchronized (this) {
                proxyRules = null;
                bypassRules = null;
                reverseBypass = false;
            }
            executor.execute(listener);
        }
    }
}
