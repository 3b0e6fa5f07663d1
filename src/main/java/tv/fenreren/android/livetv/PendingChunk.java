/*
 * A queued write: either bytes, or, when data is null, a marker carrying a one-count latch that a
 * thread can wait on. Data chunks have no latch.
 */
package tv.fenreren.android.livetv;

import java.util.concurrent.CountDownLatch;

public final class PendingChunk {
    public final byte[] data;
    public final CountDownLatch latch;

    public PendingChunk(byte[] bArr) {
        this.data = bArr;
        this.latch = bArr == null ? new CountDownLatch(1) : null;
    }
}
