// Stand-in for androidx.webkit (not served): only the members the app calls.
package androidx.webkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A WebView proxy override: proxy rules tried in order (each a URL such as
 * "http://127.0.0.1:8080" for a scheme filter, "*" = all) and hosts that bypass them.
 */
public final class ProxyConfig {
    public static final String MATCH_HTTP = "http";
    public static final String MATCH_HTTPS = "https";
    public static final String MATCH_ALL_SCHEMES = "*";

    private final List<ProxyRule> proxyRules;
    private final List<String> bypassRules;
    private final boolean reverseBypass;

    public ProxyConfig(List<ProxyRule> proxyRules, List<String> bypassRules, boolean reverseBypass) {
        this.proxyRules = Collections.unmodifiableList(new ArrayList<>(proxyRules));
        this.bypassRules = Collections.unmodifiableList(new ArrayList<>(bypassRules));
        this.reverseBypass = reverseBypass;
    }

    public List<ProxyRule> getProxyRules() {
        return proxyRules;
    }

    public List<String> getBypassRules() {
        return bypassRules;
    }

    public boolean isReverseBypassEnabled() {
        return reverseBypass;
    }

    /** One proxy URL for a scheme filter. */
    public static final class ProxyRule {
        private final String schemeFilter;
        private final String url;

        public ProxyRule(String schemeFilter, String url) {
            this.schemeFilter = schemeFilter;
            this.url = url;
        }

        /** A rule for all schemes. */
        public ProxyRule(String url) {
            this(MATCH_ALL_SCHEMES, url);
        }

        public String getSchemeFilter() {
            return schemeFilter;
        }

        public String getUrl() {
            return url;
        }
    }

    public static final class Builder {
        private final List<ProxyRule> proxyRules = new ArrayList<>();
        private final List<String> bypassRules = new ArrayList<>();
        private boolean reverseBypass;

        public Builder() {
        }

        public Builder addProxyRule(String proxyUrl) {
            proxyRules.add(new ProxyRule(proxyUrl));
            return this;
        }

        public Builder addProxyRule(String proxyUrl, String schemeFilter) {
            proxyRules.add(new ProxyRule(schemeFilter, proxyUrl));
            return this;
        }

        public Builder addBypassRule(String bypassRule) {
            bypassRules.add(bypassRule);
            return this;
        }

        public Builder setReverseBypassEnabled(boolean reverseBypass) {
            this.reverseBypass = reverseBypass;
            return this;
        }

        public ProxyConfig build() {
            return new ProxyConfig(proxyRules, bypassRules, reverseBypass);
        }
    }
}
