/*
 * IOException for a proxy that rejected authentication with HTTP 407, recording which proxy scope
 * rejected it.
 */
package app.proxy;

import java.io.IOException;

public final class ProxyAuthException extends IOException {

    public final String proxyScope;

    public ProxyAuthException(String scope) {
        super("Proxy authentication rejected (HTTP 407)");
        // The scope is normalized: "local" and "upstream" are kept and any other value, null
        // included, becomes "unknown". The equals calls on literals make null input safe.
        String resolved = "unknown";
        if (!"local".equals(scope)) {
            if ("upstream".equals(scope)) {
                resolved = "upstream";
            } else {
                resolved = "unknown";
            }
        } else {
            resolved = "local";
        }

        this.proxyScope = resolved;
    }
}
