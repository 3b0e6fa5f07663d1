/*
 * Media3 DataSource that wraps a delegate made by the given factory and can reopen a live stream
 * once after a read failure. open stores the spec, resets the byte count and retry flag, and
 * creates a fresh delegate that carries every registered transfer listener. read counts bytes and,
 * on an IOException, may close the delegate and open a new one from the offset already read. The
 * original error is rethrown instead when the source or playback is stopped, the live-tv route is
 * not allowed, proxy mode is 2, the host is missing or the endpoint check fails.
 */
package app.proxy;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import tv.fenreren.android.livetv.SourceEventRelay;

public final class LiveRetryDataSource implements DataSource {
    public final DataSource.Factory DownloadTaskFactory;
    public final SourceEventRelay owner;
    public final boolean retryEnabled;
    /**
     * Kept so each delegate created in open or on retry gets the same listeners; a listener added
     * later is also passed to the current delegate.
     */
    public final ArrayList<TransferListener> transferListeners = new ArrayList<>();
    public DataSpec dataSpec;
    public DataSource delegate;
    public long bytesRead;
    /**
     * Limits recovery to one attempt per open; cleared again by the next open.
     */
    public boolean retryAttempted;
    /**
     * Set by close and cleared by open; the failure path reads it, so a source closed mid-read
     * rethrows instead of retrying.
     */
    public volatile boolean closed;

    public LiveRetryDataSource(DataSource.Factory downloadTaskFactory, SourceEventRelay owner, boolean retryEnabled) {
        this.DownloadTaskFactory = downloadTaskFactory;
        this.owner = owner;
        this.retryEnabled = retryEnabled;
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        transferListeners.add(listener);
        DataSource source = delegate;
        if (source != null) source.addTransferListener(listener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Check if playback has been stopped before attempting to open
        if (owner.owner.cancelled || owner.owner.owner.closed) {
            throw new InterruptedIOException("Playback stopped");
        }
        this.dataSpec = dataSpec;
        // Reset per open, so the resume offset and the single retry apply to this spec only.
        this.bytesRead = 0;
        this.retryAttempted = false;
        this.closed = false;
        DataSource source = DownloadTaskFactory.createDataSource();
        for (TransferListener listener : transferListeners) source.addTransferListener(listener);
        delegate = source;
        return source.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        try {
            int n = delegate.read(buffer, offset, readLength);
            if (n > 0) bytesRead += n;
            return n;
        } catch (IOException e) {
            // A closed source or stopped playback is never retried
            if (closed || owner.owner.cancelled || owner.owner.owner.closed) {
                throw e;
            }
            String host = dataSpec.uri.getHost();
            int port = dataSpec.uri.getPort();
            // A URI without a port defaults to 443 for https and 80 for anything else, so the
            // endpoint check sees the effective port.
            if (port == -1) port = "https".equals(dataSpec.uri.getScheme())
                    ? 443 : 80;

            // Each of these conditions rethrows the original error without consuming the retry.
            if (retryAttempted || !ProxyCatalogue.isAllowed("live-tv")
                    || ProxyUtils.mode == 2
                    || host == null
                    || !StreamProxy.isValidEndpoint(port, host)) {
                throw e;
            }
            // The attempt is used up before the retryEnabled check, so it counts even when retries
            // are disabled.
            retryAttempted = true;
            if (!retryEnabled) {
                throw e;
            }
            // Reopen once with a fresh source, resuming after the bytes already read
            try { delegate.close(); } catch (IOException ignored) { }
            DataSource source = DownloadTaskFactory.createDataSource();
            for (TransferListener listener : transferListeners) source.addTransferListener(listener);
            delegate = source;
            // Resumes at bytesRead: after 4096 bytes, subrange(4096) asks for the rest, so the
            // caller gets no repeated data. A failure in this open or read reaches the caller with
            // retryAttempted already set.
            source.open(dataSpec.subrange(bytesRead));
            int n = delegate.read(buffer, offset, readLength);
            if (n > 0) bytesRead += n;
            return n;
        }
    }

    @Override
    public Uri getUri() {
        DataSource source = delegate;
        // Null before the first open.
        return source == null ? null : source.getUri();
    }

    @Override
    public Map getResponseHeaders() {
        DataSource source = delegate;
        // Empty map before the first open.
        return source == null ? Collections.emptyMap() : source.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        // Set before the delegate closes, so a read that fails during or after close is rethrown,
        // not retried.
        closed = true;
        DataSource source = delegate;
        if (source != null) source.close();
    }
}
