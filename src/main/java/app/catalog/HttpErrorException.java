/*
 * Carries an HTTP status code and message, passing both unchanged to HttpStatusException2.
 */
package app.catalog;

import app.proxy.HttpStatusException2;

public final class HttpErrorException extends HttpStatusException2 {
    public HttpErrorException(int statusCode, String message) { super(statusCode, message); }
}
