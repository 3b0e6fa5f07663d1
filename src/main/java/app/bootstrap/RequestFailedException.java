/*
 * An IOException for a failed request that carries only the given message.
 */
package app.bootstrap;

import java.io.IOException;

public final class RequestFailedException extends IOException {
    public RequestFailedException(String str) {
        super(str);
    }
}
