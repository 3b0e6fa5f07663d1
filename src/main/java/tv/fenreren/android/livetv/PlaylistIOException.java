/*
 * IOException subtype that carries only a message and adds no state.
 */
package tv.fenreren.android.livetv;

import java.io.IOException;

public final class PlaylistIOException extends IOException {
    public PlaylistIOException(String message) {
        super(message);
    }
}
