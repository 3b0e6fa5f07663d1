/*
 * IOException raised when an update cannot be saved, keeping the underlying IOException as its
 * cause.
 */
package app.updater;

import java.io.IOException;

public final class CacheSaveException extends IOException {
    public CacheSaveException(IOException cause) {
        super("Cannot save update", cause);
    }
}
