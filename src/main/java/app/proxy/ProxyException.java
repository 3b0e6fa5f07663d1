/*
 * Checked IOException carrying a message about a proxy failure.
 */
package app.proxy;

import java.io.IOException;

public final class ProxyException extends IOException {
    public ProxyException(String message) {
        super(message);
    }
}
