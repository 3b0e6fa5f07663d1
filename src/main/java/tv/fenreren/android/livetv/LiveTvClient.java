/*
 * Acts as the Media3 DataSource.Factory for one playback session: each createDataSource call
 * yields a TvStreamSource that reads through an OkHttp client derived here from the given proxy
 * client. Sources register in activeStreams and write their progress into the volatile state,
 * timing, byte-count and resolvedUrl fields, which other threads can read. activeStreams, closed
 * and activeStream are guarded by this object's monitor, and once close has run every later source
 * open fails.
 */
package tv.fenreren.android.livetv;

import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

import androidx.media3.datasource.DataSource;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class LiveTvClient implements DataSource.Factory, AutoCloseable {
    /**
     * Shared by every client, so tasks posted from close run one at a time in submission order.
     */
    public static final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

    public final boolean live;
    public final String userAgent;
    public final ConnectionPool connectionPool;
    public final Call.Factory upstreamFactory;
    public final LiveHlsSessionManager cache = new LiveHlsSessionManager();
    public boolean closed;
    public final HashSet<TvStreamSource> activeStreams = new HashSet<>();
    public TvStreamSource activeStream;
    public volatile boolean ownershipTransferred;
    public final AtomicInteger openCount = new AtomicInteger();

    public volatile long firstReadTime;
    public volatile long lastReadTime;
    public final AtomicLong bytesRead = new AtomicLong();
    public volatile String state = "not_started";
    /** Where the session's first stream was read from, after any provider host fallback (e.g. https://media-two.example/live/1.ts). */
    public volatile String resolvedUrl;
    public volatile long stateTime = SystemClock.elapsedRealtime();

    public final app.proxy.RouteEvidence connectionFactory;
    public boolean resetOnFailure = true;
    public volatile PlaylistTask eventListener;
    /** Buffering-growth watchdog of this session (PlayerEventListener resets it, PlaybackMonitor reads it). */
    public final PlaybackTimes bufferWatchdog = new PlaybackTimes();

    public LiveTvClient(OkHttpClient proxyClient, boolean live, String userAgent,
                 app.proxy.RouteEvidence proxyPolicy) {
        if (proxyPolicy == null) proxyPolicy = new app.proxy.RouteEvidence();
        this.connectionFactory = proxyPolicy;
        this.connectionPool = proxyClient.connectionPool();
        this.live = live;
        this.userAgent =
                userAgent == null || userAgent.isEmpty() ? "StreamBox-LiveTV/1.0" : userAgent;

        // Live sessions cap the read timeout at 8000 ms: a proxy value of 0 (no timeout) or 15000
        // becomes 8000, while 5000 stays 5000; non-live sessions keep the proxy value.
        int proxyTimeout = proxyClient.readTimeoutMillis();
        int timeout =
                live && (proxyTimeout == 0 || proxyTimeout > 8000) ? 8000
                        : proxyTimeout;

        // Reusing the proxy client's pool means clearConnections evicts the connections these
        // calls use.
        OkHttpClient.Builder builder = proxyClient.newBuilder();
        builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
        builder.connectionPool(connectionPool);
        builder.eventListenerFactory(new MultiListener(3, this));
        OkHttpClient client = new OkHttpClient(builder);

        ConcurrentHashMap buildCache = app.proxy.StreamProxy.blockedUntil;
        // Each request becomes a ProxyAwareCall that carries this client's RouteEvidence, which
        // describeConnection later inspects.
        this.upstreamFactory = request -> new app.proxy.ProxyAwareCall(client, request, this.connectionFactory);
    }

    @Override
    public void close() {
        ArrayList<TvStreamSource> streams;
        // The set is copied and cleared under the monitor, and cancelling runs outside it; a
        // repeat call returns before doing anything.
        synchronized (this) {
            if (closed) return;
            closed = true;
            streams = new ArrayList<>(activeStreams);
            activeStreams.clear();
        }
        for (TvStreamSource stream : streams) {
            stream.cancelStream();
        }
        // The already cancelled snapshot then goes to a task on the shared executor.
        callbackExecutor.execute(new BackgroundTask(4, streams));
    }

    @Override
    public DataSource createDataSource() {
        return new TvStreamSource(this);
    }

    public ArrayList<Call> getActiveCalls() {
        ArrayList<Call> calls = new ArrayList<>();
        // Calls are collected under the monitor into a new list, so callers can iterate it while
        // sources open and close.
        synchronized (this) {
            for (TvStreamSource stream : activeStreams) {
                Call call = stream.activeCall;
                if (call != null) calls.add(call);
            }
        }
        return calls;
    }

    public String describeConnection() {
        // Only the first call not yet cancelled is classified: unknown unless it is a
        // ProxyAwareCall, not_started when its pair is null, direct when the pair has no upstream
        // proxy, and proxy otherwise; none when no such call exists.
        for (Call call : getActiveCalls()) {
            if (!call.isCanceled()) {
                ConcurrentHashMap cache = app.proxy.StreamProxy.blockedUntil;
                if (!(call instanceof app.proxy.ProxyAwareCall)) return "unknown";
                kotlin.Pair<Call, app.proxy.UpstreamProxy> record = ((app.proxy.ProxyAwareCall) call).activeCall;
                if (record == null) return "not_started";
                return record.getSecond() == null ? "direct" : "proxy";
            }
        }
        return "none";
    }

    public void clearConnections() {
        connectionPool.evictAll();
    }

    /**
     * Sets state and its timestamp together, so stateTime tells when the current state began.
     */
    public static void setState(LiveTvClient source, String state) {
        source.state = state;
        source.stateTime = SystemClock.elapsedRealtime();
    }

}
