package app.proxy;

import java.io.IOException;

/** Wraps a failure of a response body handler so it travels as an IOException (CatalogueDownloader). */
public final class ResponseHandlerException extends IOException {
    public ResponseHandlerException(Exception cause) {
        super(cause);
    }
}
