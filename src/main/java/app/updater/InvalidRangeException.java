/*
 * IOException with a fixed message for an invalid update range.
 */
package app.updater;

import java.io.IOException;

public final class InvalidRangeException extends IOException {
    public InvalidRangeException() {
        super("Invalid update range");
    }
}
