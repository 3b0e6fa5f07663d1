package tv.fenreren.android.livetv;

import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a continuous MPEG-TS stream into the segment store as HLS segments; a writer opened with
 * resumed = true continues the same capture after a reconnect (marking a discontinuity). The bytes
 * pass through a TransportStreamFilter, so timestamp jumps and continuity counters of the source
 * come out continuous. A segment is closed once it holds 4 s of media, measured by the rewritten
 * PCR (or by the wall clock while no PCR was seen), e.g. PCRs 0 and 360000 give 4000 ms.
 */
public final class TsCaptureWriter implements AutoCloseable, CaptureSink {
    public static final long SEGMENT_MILLIS = 4000L;
    public final SegmentRecorder store;
    public final boolean resumed;
    public final TransportStreamFilter filter = new TransportStreamFilter();
    /**
     * One MPEG-TS packet is 188 bytes, so the filter gets at most one packet per call.
     */
    public final byte[] chunk = new byte[188];
    /**
     * Writes go into whichever segment file is open; roll flushes the buffer before closing it, so
     * no bytes spill into the next segment.
     */
    public final BufferedOutputStream out = new BufferedOutputStream(new SegmentOutput(this), 65536);
    public File file;
    public FileOutputStream fileOut;
    public boolean discontinuity;
    /**
     * -1 means no PCR has been seen yet for the open segment.
     */
    public long startPcr = -1L;
    public long startedAt;

    public TsCaptureWriter(SegmentRecorder store, boolean resumed) {
        this.store = store;
        this.resumed = resumed;
        // Only a resumed writer's first non-empty segment carries the discontinuity; roll clears
        // it afterwards.
        this.discontinuity = resumed;
    }

    /** Feeds the bytes a packet's worth at a time, so a segment ends on the packet that completes its 4 s. */
    @Override
    public synchronized void write(int len, byte[] buf) throws IOException {
        for (int off = 0; off < len; off += 188) {
            if (file == null) {
                file = File.createTempFile("ts-", ".part", store.dir);
                fileOut = new FileOutputStream(file);
                startedAt = SystemClock.elapsedRealtime();
                // Still -1 when the filter has seen no PCR; it is filled in after the first packet
                // that carries one.
                startPcr = filter.basePcr;
            }
            // A short trailing piece is passed on as it is, with count below 188.
            int count = Math.min(188, len - off);
            System.arraycopy(buf, off, chunk, 0, count);
            filter.write(chunk, count, out);
            if (startPcr < 0L) startPcr = filter.basePcr;
            if (segmentMillis() >= SEGMENT_MILLIS) roll();
        }
    }

    /** Media time of the open segment in ms. */
    public long segmentMillis() {
        // PCR base ticks at 90 per ms, e.g. 360000 / 90 = 4000 ms; the wall clock is the fallback
        // until both PCRs exist.
        if (startPcr >= 0L && filter.basePcr >= 0L) return TransportStreamFilter.ts33Diff(filter.basePcr, startPcr) / 90L;
        return SystemClock.elapsedRealtime() - startedAt;
    }

    /** Closes the open segment and hands it to the store; the next write opens a new one. */
    @Override
    public synchronized void roll() throws IOException {
        if (file == null) return;
        File done = file;
        long millis = segmentMillis();
        // file is cleared before the flush, so a failed flush or close still leaves the next write
        // to open a new segment.
        file = null;
        try {
            // The buffered bytes must reach fileOut before it is closed.
            out.flush();
        } finally {
            fileOut.close();
        }
        // An empty segment is deleted and its pending discontinuity carries over to the next one.
        if (done.length() == 0L) {
            done.delete();
            return;
        }
        store.appendSegment(done, millis, discontinuity, null, null, null);
        discontinuity = false;
    }

    public void flush() throws IOException {
        roll();
    }

    @Override
    public void close() throws IOException {
        roll();
    }

    /** The writer's current segment file as the target of its buffered stream. */
    public static final class SegmentOutput extends OutputStream {
        public final TsCaptureWriter writer;

        public SegmentOutput(TsCaptureWriter writer) {
            this.writer = writer;
        }

        @Override
        public void write(int b) throws IOException {
            writer.fileOut.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            writer.fileOut.write(b, off, len);
        }
    }
}
