package tv.fenreren.android.livetv;

import java.io.IOException;
import java.io.Reader;

/**
 * A size-capped, cancellable reader over a provider document, fed to the M3U parser and to
 * android.util.JsonReader. Every read checks the tracker first; a JSON document may hold at most
 * 64 Mi characters and a playlist 256 Mi characters, beyond which reading fails with an
 * IOException ("Provider document too large").
 */
public final class PlaylistLimitReader extends Reader {
    public static final long MAX_JSON_CHARS = 64L * 1024 * 1024;
    public static final long MAX_PLAYLIST_CHARS = 256L * 1024 * 1024;

    public final Reader in;
    public final boolean json;
    public final PlaylistCancelTracker tracker;
    public long count;

    public PlaylistLimitReader(Reader in, boolean json, PlaylistCancelTracker tracker) {
        this.in = in;
        this.json = json;
        this.tracker = tracker;
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        // Checked before every read, so a cancel stops parsing at the next chunk even while the
        // source still delivers data.
        if (tracker != null) tracker.checkCancelled();
        int read = in.read(buffer, offset, length);
        // End of stream (-1) and empty reads leave the count unchanged.
        if (read > 0) {
            count += read;
            // The count is checked after adding, so the read that crosses the limit throws instead
            // of returning its chunk. For example, a JSON count of 64 Mi − 10 followed by a
            // 100-character read fails.
            if (count > (json ? MAX_JSON_CHARS : MAX_PLAYLIST_CHARS)) throw new IOException("Provider document too large");
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
