/*
 * Okio source wrapper that, after each read returning data, stamps the session's progress state
 * with its network key and the current elapsed time. On a read error it logs a failure status.
 * Both steps are skipped once the session is canceled, and progress is also skipped when
 * recordProgress is false.
 */
package app.proxy;

import android.os.SystemClock;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

public final class RecordingSource extends ForwardingSource {
    public final boolean recordProgress;
    public final String failureKey;
    public final String networkKey;
    public final ProxyAwareCall session;

    public RecordingSource(ProxyAwareCall session, Source source, boolean recordProgress, String networkKey, String failureKey) {
        super(source);
        this.session = session;
        this.recordProgress = recordProgress;
        this.networkKey = networkKey;
        this.failureKey = failureKey;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        try {
            long read = super.read(sink, byteCount);
            // End of stream (-1) and empty reads return without stamping.
            if (read <= 0 || !this.recordProgress || this.session.canceled) {
                return read;
            }
            ProgressState progress = this.session.routeState.progress;
            String networkKey = this.networkKey;
            long now = SystemClock.elapsedRealtime();
            // Key and time are set together under the progress lock, so readers taking the same
            // lock see a matching pair.
            synchronized (progress) {
                progress.progressKey = networkKey;
                progress.progressAt = now;
            }
            return read;
        } catch (IOException exc) {
            if (!this.session.canceled) {
                // Logs the failure key with code 0 whether or not progress is recorded; the
                // exception is rethrown either way.
                RouteEvidence.logStatus(this.session.routeState, this.failureKey, 0, false);
            }
            throw exc;
        }
    }
}
