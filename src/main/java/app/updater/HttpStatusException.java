/*
 * IOException for an HTTP status from the update server, with the status kept in code for callers
 * to inspect.
 */
package app.updater;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    public final int code;

    public HttpStatusException(int code) {
        super("Update server HTTP " + code);
        this.code = code;
    }
}
