package tv.fenreren.android.livetv;

import java.io.IOException;

/**
 * Writes a continuous MPEG-TS stream into the segment store as HLS segments; a writer opened with
 * resumed = true continues the same capture after a reconnect (marking a discontinuity).
 */
public final class TsCaptureWriter implements AutoCloseable {
    public final SegmentRecorder store;
    public final boolean resumed;

    public TsCaptureWriter(SegmentRecorder store, boolean resumed) {
        this.store = store;
        this.resumed = resumed;
    }

    public void write(int len, byte[] buf) throws IOException {
        throw new UnsupportedOperationException("not yet: DVR: timeshift, recordings, schedule, recordings screen, DVR player");
    }

    public void flush() throws IOException {
        throw new UnsupportedOperationException("not yet: DVR: timeshift, recordings, schedule, recordings screen, DVR player");
    }

    @Override
    public void close() throws IOException {
        throw new UnsupportedOperationException("not yet: DVR: timeshift, recordings, schedule, recordings screen, DVR player");
    }
}
