/*
 * HTTP status error carrying a numeric code and a message, thrown for failed catalogue responses.
 */
package app.proxy;

public final class HttpStatusException extends HttpStatusException2 {

    public HttpStatusException(int code, String message) {
        super(code, message);
    }
}
