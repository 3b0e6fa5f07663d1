/*
 * Copies every written chunk both to a StorageWriter queue for recording and to a buffered relay
 * output. The storage side never blocks the caller: when the queue is full it closes itself with
 * an error, and later writes skip it. Relay writes continue until relay.closed is set.
 */
package tv.fenreren.android.livetv;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public final class RecordingOutputStream extends OutputStream {

    public RecordingOutputStream(CompatibilityRelay relay, StorageWriter buffer, BufferedOutputStream output) {
        this.relay = relay;
        this.buffer = buffer;
        this.output = output;
    }

    public final CompatibilityRelay relay;
    public final StorageWriter buffer;
    public final BufferedOutputStream output;

    @Override
    public final void write(int b) throws IOException {
        write(new byte[]{(byte)b}, 0, 1);
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        StorageWriter buffer = this.buffer;
        // Locks on buffer because the queue and its counters are shared with whatever consumes
        // them; notifyAll wakes anything waiting on buffer for new chunks or for closure.
        synchronized (buffer) {
            if (!buffer.closed) {
                // Queue a copy for the storage writer; stop recording when it falls too far behind.
                if (len <= buffer.capacity - buffer.pendingBytes && buffer.pending.size() < 128) {
                    // The data is copied because the caller may reuse b. For example, a capacity
                    // of 1000 with 900 bytes pending rejects a 200-byte write and stops recording;
                    // a 129th queued chunk does the same.
                    buffer.pending.addLast(new PendingChunk(Arrays.copyOfRange(b, off, off + len)));
                    buffer.pendingBytes += len;
                    buffer.notifyAll();
                } else {
                    buffer.error = new IOException("Storage cannot keep up. Live pause/recording stopped; available footage has been kept.");
                    buffer.closed = true;
                    buffer.notifyAll();
                }
            }
        }
        if (!relay.closed) {
            // Errors raised after the relay has closed are ignored; only failures on an open relay
            // propagate.
            try { output.write(b, off, len); } catch (IOException failure) { if (!relay.closed) throw failure; }
        }
    }

    @Override
    public final void flush() throws IOException {
        if (!relay.closed) {
            try { output.flush(); } catch (IOException failure) { if (!relay.closed) throw failure; }
        }
    }
}
