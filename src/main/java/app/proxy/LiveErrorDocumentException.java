/*
 * IOException with a fixed message stating that live input is an error document.
 */
package app.proxy;

import java.io.IOException;

public final class LiveErrorDocumentException extends IOException {
    public LiveErrorDocumentException() { super("Live input is an error document"); }
}
