package tv.fenreren.android.livetv;

import java.io.Closeable;
import java.io.IOException;

/**
 * The file sink behind a StorageWriter: write(len, data) appends the first len bytes of data to the
 * current file, roll() closes it and starts the next one, close() finishes the last file.
 */
public interface CaptureSink extends Closeable {
    /**
     * Only the first len bytes are written, so data can be a larger buffer that is reused between
     * calls.
     */
    void write(int len, byte[] data) throws IOException;

    void roll() throws IOException;

    @Override
    void close() throws IOException;
}
