package parsing;

import java.io.IOException;

/** A provider document that was fetched but could not be parsed. */
public final class PlaylistParseException extends IOException {
    /**
     * Keeps the parse failure as the cause, and callers that catch IOException receive it too.
     */
    public PlaylistParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
