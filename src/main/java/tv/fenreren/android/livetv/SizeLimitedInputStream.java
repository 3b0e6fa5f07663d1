/*
 * Wraps a playlist download so every read first checks the cancel tracker and the total consumed
 * stays within 64 MiB. The read that crosses the limit throws IOException, after the bytes have
 * already been read from the underlying stream.
 */
package tv.fenreren.android.livetv;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SizeLimitedInputStream extends FilterInputStream {
    public long bytesRead;
    public final PlaylistCancelTracker watchdog;

    public SizeLimitedInputStream(InputStream input, PlaylistCancelTracker watchdog) {
        super(input);
        this.watchdog = watchdog;
    }

    @Override
    public final int read() throws IOException {
        watchdog.throwIfCancelled();
        int value = in.read();
        // End of stream (-1) is not counted, so the failure comes on byte 67108865.
        if (value != -1 && ++bytesRead > 64L * 1024 * 1024) {
            throw new IOException("Playlist too large");
        }
        return value;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        watchdog.throwIfCancelled();
        int count = in.read(buffer, offset, length);
        // Only positive counts are added, so returns of 0 and -1 leave the total unchanged.
        if (count > 0 && (bytesRead += count) > 64L * 1024 * 1024) {
            throw new IOException("Playlist too large");
        }
        return count;
    }
}
