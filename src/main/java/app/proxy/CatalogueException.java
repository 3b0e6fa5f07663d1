/*
 * Checked exception for a catalogue document that is rejected, optionally wrapping the underlying
 * parse failure.
 */
package app.proxy;

import java.io.IOException;

public final class CatalogueException extends IOException {
    public CatalogueException(String message) {
        super(message);
    }

    public CatalogueException(Exception exception) {
        super("Invalid catalogue document", exception);
    }
}
