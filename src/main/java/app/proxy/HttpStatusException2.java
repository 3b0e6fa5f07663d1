/*
 * An IOException that carries the HTTP status code alongside its message.
 */
package app.proxy;

import java.io.IOException;

public class HttpStatusException2 extends IOException {
    public final int statusCode;

    public HttpStatusException2(int i, String message) {
        super(message);
        this.statusCode = i;
    }
}
