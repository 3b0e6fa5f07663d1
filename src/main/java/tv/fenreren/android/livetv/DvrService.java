/*
 * Captures one live TV channel to storage as a foreground service, and marks parts of that capture
 * as saved recordings. The capture either polls an HLS playlist and downloads each new segment
 * (captureHls) or reads one continuous stream through a TsCaptureWriter (captureStream).
 * onStartCommand lets the first request claim the channel, posts the notification, takes a wake
 * lock and queues a RecordingTask on the single-thread record executor. Later requests for the
 * same channel only start a recording or reject one. beginRecording and stopCurrentRecording are
 * synchronized and share recordingKey and pendingKey with the capture loops, which end when
 * stopped turns true. shutdown runs once, stops the foreground service on the main thread and
 * starts a daemon cleanup thread under a fresh cleanupLatch.
 */
package tv.fenreren.android.livetv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import capture.BackgroundCapture;

import androidx.media3.common.util.Assertions;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DvrService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, but only while it still points at this instance.
     */
    public static volatile DvrService instance;
    /**
     * Run in onStartCommand after the wake lock is taken and before the record task is queued.
     */
    public static volatile Runnable onStartHook;
    public static volatile CompatibilityRelay fakeRelay;
    public static volatile LiveTvClient fakeDataSourceFactory;
    public static volatile SegmentRecorder fakeCapture;
    public static volatile long lastStartedRequest;
    public static volatile long lastRequestedOffset;
    public static volatile PlaybackLease fakeSession;
    public static volatile Channel fakeChannel;
    /** Released once the most recent shutdown has finished its cleanup. */
    public static volatile CountDownLatch cleanupLatch = new CountDownLatch(0);
    public static volatile CountDownLatch startLatch = new CountDownLatch(0);
    public static volatile long lastCapturedRequest = -1L;

    /**
     * Set only by shutdown. Every read loop checks it between reads, and once it is true
     * onStartCommand refuses all further requests.
     */
    public volatile boolean stopped;
    public LiveTvApiClient backgroundSource;
    public volatile PlaybackLease session;
    public LiveTvClient dataSourceFactory;
    public PlaylistCancelTracker catalogCache;
    public volatile SegmentRecorder capture;
    /**
     * Set by onTimeout before it calls shutdown.
     */
    public volatile boolean timedOut;
    /**
     * Wall-clock milliseconds. onStartCommand sets it to six hours after the start, and
     * beginRecording replaces it with the recording's end time.
     */
    public volatile long deadlineAt;
    public RecordingStore recordingStore;
    public PowerManager.WakeLock wakeLock;
    /** Final URL of the last playlist fetch, after redirects. */
    public String resolvedUrl;
    /**
     * Milliseconds between the start of the first HLS segment chosen and the point that was
     * requested behind live. See the walk-back in captureHls.
     */
    public volatile long startOffset;
    /**
     * An elapsedRealtime timestamp. captureHls adds the time passed since then to
     * requestedBehindLiveMs, so the start point stays at the same moment of content.
     */
    public long requestedAt;
    public CompatibilityRelay relay;
    /**
     * The writer of the current captureStream connection. awaitCapture flushes it when no relay is
     * set.
     */
    public volatile TsCaptureWriter liveBuffer;
    /**
     * Holds whichever cleanupLatch was current when this instance was built. shutdown replaces the
     * static field, so a later shutdown does not change this value.
     */
    public final CountDownLatch previousCleanup = DvrService.cleanupLatch;
    /**
     * A negative value means no distance was requested, and captureHls starts two segments before
     * the live edge.
     */
    public long requestedBehindLiveMs = -1L;
    /**
     * All capture loops run here, one at a time.
     */
    public final ExecutorService recordExecutor = Executors.newSingleThreadExecutor();
    /**
     * Takes recording start and stop steps through postCleanup. finishSession shuts it down, after
     * which posted steps are dropped.
     */
    public final ExecutorService cleanupExecutor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used for the backgroundCapture runnable and for the stop task posted by
     * shutdown.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Empty means no channel is claimed. onStartCommand sets it on the first request, and every
     * later request is compared with it.
     */
    public volatile String activeKey = "";
    public volatile String channelName = "";
    public volatile String channelGroup = "";
    public volatile String statusText = "Connecting…";
    /**
     * Key of the recording in progress. Empty means the service is only keeping a live buffer,
     * which the status and notification texts show.
     */
    public volatile String recordingKey = "";
    /**
     * A scheduled recording waiting for capture to exist. beginRecording accepts only this key, or
     * any key while it is empty.
     */
    public volatile String pendingKey = "";
    public final BackgroundCapture backgroundCapture = new BackgroundCapture(this);
    /**
     * Lets exactly one shutdown call go ahead, even when onDestroy, onTimeout and the stop action
     * race.
     */
    public final AtomicBoolean stopping = new AtomicBoolean();

    /**
     * Releases the playback lease if one is held and ignores any failure doing so. The finally
     * block still clears session, counts down the latch so waiters can continue, and shuts the
     * cleanup executor so postCleanup drops any later step.
     */
    public static void finishSession(DvrService service, CountDownLatch latch) {
        try {
            if (service.session != null) {
                service.backgroundSource.releaseLease(service.session);
            }
        } catch (Exception ignored) {
        } finally {
            service.session = null;
            latch.countDown();
            service.cleanupExecutor.shutdown();
        }
    }

    /**
     * Packs the start request into intent extras. startAtLive travels under the extra "paused". On
     * API 26 and later a background start needs startForegroundService, which obliges the service
     * to call startForeground soon; onStartCommand does this first.
     */
    public static void launch(Context context, String playlistUrl, String channelName,
                              String channelGroup, String recordingKey, boolean startAtLive) {
        Intent intent = new Intent(context, DvrService.class).putExtra("key", playlistUrl)
                .putExtra("name", channelName).putExtra("group", channelGroup)
                .putExtra("recording", recordingKey).putExtra("paused", startAtLive);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
            return;
        }
        context.startService(intent);
    }

    /**
     * Only a recording that still reports isScheduled can begin. If no capture exists yet, the key
     * is parked in pendingKey. Otherwise awaitCapture drains buffered data before startRecording,
     * so footage captured earlier is not counted as part of the recording. The deadline then moves
     * to the recording's end. Failures and refusals are written back to the store as state
     * "failed".
     */
    public final synchronized void beginRecording(String key) {
        Recording recording = recordingStore.findRecording(key);
        if (recording == null || !recording.isScheduled()) {
            return;
        }
        // Accepts only when nothing is recording and the pending slot is empty or already holds
        // this key. For example, with pendingKey "A", a call for "A" proceeds and a call for "B"
        // falls through to the refusal below.
        if (recordingKey.isEmpty() && (pendingKey.isEmpty() || pendingKey.equals(key))) {
            if (capture == null) {
                // Capture has not started yet; the recording begins once it has.
                pendingKey = key;
                return;
            }
            pendingKey = "";
            try {
                awaitCapture();
                capture.startRecording(recordingStore.recordingDir(key));
                recording.state = "recording";
                recordingKey = key;
                deadlineAt = recording.endTime;
                recordingStore.saveRecording(recording);
                statusText = "Recording";
            } catch (IOException e) {
                RecordingStore store = recordingStore;
                recording.state = "failed";
                recording.detail = "Recording storage unavailable";
                try {
                    store.saveRecording(recording);
                } catch (Exception ignored) {
                }
            }
            return;
        }
        RecordingStore store = recordingStore;
        recording.state = "failed";
        recording.detail = "Another recording is already starting.";
        try {
            store.saveRecording(recording);
        } catch (Exception ignored) {
        }
    }

    /**
     * Loops fetching the playlist (up to 2 MiB). A multivariant playlist is followed into one
     * variant; a media playlist has each segment not yet taken downloaded and appended to capture.
     * An IOException starts a 1.5 s retry, and the fourth failure in a row propagates. failures
     * resets only after a full pass. Checked exceptions such as InterruptedException from sleep
     * leave unchanged through sneakyThrow.
     */
    public final void captureHls(String url) {
        try {
            HlsPlaylistParser parser = new HlsPlaylistParser();
            long nextSequence = -1L;
            int lastDiscontinuity = -1;
            boolean discontinuity = false;
            int failures = 0;
            String playlistUrl = url;
            while (!stopped) {
                try {
                    byte[] body = fetchBytes(playlistUrl, 2097152, 0L, -1L);
                    // fetchBytes sets resolvedUrl because the limit is 2097152, so later relative
                    // URIs resolve against the URL after redirects.
                    playlistUrl = resolvedUrl;
                    HlsPlaylist playlist = parser.parse(Uri.parse(playlistUrl), new ByteArrayInputStream(body));
                    if (playlist instanceof HlsMultivariantPlaylist) {
                        // Master playlist: follow the first variant whose audio is muxed into the video stream.
                        HlsMultivariantPlaylist master = (HlsMultivariantPlaylist) playlist;
                        if (master.variants.isEmpty()) {
                            throw new IOException("No recordable video stream");
                        }
                        HlsMultivariantPlaylist.Variant variant = null;
                        // A variant counts as having separate audio when any audio rendition's
                        // groupId equals its audioGroupId. A variant without an audio group never
                        // matches.
                        for (Object candidate : master.variants) {
                            HlsMultivariantPlaylist.Variant option = (HlsMultivariantPlaylist.Variant) candidate;
                            boolean separateAudio = false;
                            for (Object rendition : master.audios) {
                                if (((HlsMultivariantPlaylist.Rendition) rendition).groupId.equals(option.audioGroupId)) {
                                    separateAudio = true;
                                }
                            }
                            if (!separateAudio) {
                                variant = option;
                                break;
                            }
                        }
                        if (variant == null) {
                            throw new IOException("This channel uses separate audio/video streams and cannot be recorded yet.");
                        }
                        playlistUrl = variant.url.toString();
                        // Fetches the chosen variant's playlist right away, without the poll
                        // delay.
                        continue;
                    }
                    HlsMediaPlaylist media = (HlsMediaPlaylist) playlist;
                    // The start point is chosen once, on the first media playlist. After that,
                    // nextSequence only moves forward.
                    if (nextSequence < 0L) {
                        // Starts two segments before the end when no distance is requested. With
                        // 10 segments this is index 8; with 1 segment it is index 0.
                        int startIndex = Math.max(0, media.segments.size() - 2);
                        long behindLiveMs = requestedBehindLiveMs;
                        if (behindLiveMs >= 0L) {
                            // Walk back from the live edge until the requested distance behind live is covered.
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            // Example: 30000 ms requested and 4000 ms since the request gives a
                            // target of 34000 ms.
                            long target = behindLiveMs + Math.max(0L, elapsedRealtime - requestedAt);
                            startIndex = media.segments.size();
                            long covered = 0L;
                            // Each step moves startIndex back one and adds that segment's
                            // duration. With ten 6000 ms segments and a target of 34000, it stops
                            // at index 4 with 36000 covered, so startOffset becomes 2000. A
                            // playlist shorter than the target stops at index 0 with offset 0.
                            for (; startIndex > 0 && covered < target;
                                 startIndex--, covered += media.segments.get(startIndex).durationUs / 1000L) {
                            }
                            startOffset = Math.max(0L, covered - target);
                            // With a zero target the loop never runs, so this pulls the start back
                            // onto the last segment. An empty playlist keeps index 0.
                            if (startIndex == media.segments.size()) {
                                startIndex = Math.max(0, startIndex - 1);
                            }
                        }
                        // nextSequence is an absolute media sequence number, so it stays valid as
                        // the window slides.
                        nextSequence = media.mediaSequence + startIndex;
                    }
                    long mediaSequence = media.mediaSequence;
                    // The window slid past segments that were never fetched. Capture jumps to the
                    // oldest one available and marks the join as a discontinuity.
                    if (nextSequence < mediaSequence) {
                        // Segments were lost from the window since the last fetch.
                        nextSequence = mediaSequence;
                        discontinuity = true;
                    }
                    // Each poll rescans the whole window and skips sequences already appended.
                    for (int index = 0; index < media.segments.size() && !stopped; index++) {
                        long sequence = media.mediaSequence + index;
                        if (sequence < nextSequence) {
                            continue;
                        }
                        HlsMediaPlaylist.SegmentBase segment = media.segments.get(index);
                        // Any DRM init data ends the capture. The exception bypasses the retry
                        // limit only as far as the outer catch counts it as a failure like any
                        // other IOException.
                        if (segment.drmInitData != null) {
                            throw new IOException("This channel is protected and cannot be recorded.");
                        }
                        // A gap segment is not downloaded. Its sequence is consumed, and the next
                        // appended segment is flagged as a discontinuity.
                        if (segment.hasGapTag) {
                            nextSequence = sequence + 1L;
                            discontinuity = true;
                            continue;
                        }
                        String keyFile = null;
                        String iv = null;
                        // The key fetch is capped at 16 bytes, so a longer key fails inside
                        // fetchBytes and a shorter one fails below. With no IV tag, the media
                        // sequence number in hex is used, as HLS specifies.
                        if (segment.fullSegmentEncryptionKeyUri != null) {
                            String keyUrl = new URI(playlistUrl).resolve(segment.fullSegmentEncryptionKeyUri).toString();
                            byte[] key = fetchBytes(keyUrl, 16, 0L, -1L);
                            if (key.length != 16) {
                                throw new IOException("Invalid stream encryption key");
                            }
                            keyFile = capture.storeFile(".key", key);
                            iv = segment.encryptionIV;
                            if (iv == null) {
                                iv = "0x" + Long.toHexString(sequence);
                            }
                        }
                        String initFile = null;
                        HlsMediaPlaylist.SegmentBase init = segment.initializationSegment;
                        // The init segment honours its byte range and is capped at 4 MiB. A new
                        // copy is stored for every segment that names one.
                        if (init != null) {
                            initFile = capture.storeFile(".mp4", fetchBytes(
                                    new URI(playlistUrl).resolve(init.url).toString(), 4194304, init.byteRangeOffset, init.byteRangeLength));
                        }
                        String segmentUrl = new URI(playlistUrl).resolve(segment.url).toString();
                        File file = downloadSegment(segment.byteRangeOffset, segment.byteRangeLength, segmentUrl);
                        // The check applies only to segments with neither a key nor an init
                        // segment. 188 bytes is one TS packet, and 71 is the sync byte's value.
                        if (keyFile == null && initFile == null) {
                            // A clear, unfragmented segment has to start with the MPEG-TS sync byte.
                            try (FileInputStream in = new FileInputStream(file)) {
                                if (file.length() < 188L || in.read() != 71) {
                                    file.delete();
                                    throw new IOException("This channel is not a recordable MPEG-TS stream.");
                                }
                            }
                        }
                        // The absolute discontinuity number is compared with the last appended
                        // one. The first segment has lastDiscontinuity -1, so it is flagged only
                        // if a discontinuity is already pending.
                        int discontinuitySequence = media.discontinuitySequence + segment.relativeDiscontinuitySequence;
                        capture.appendSegment(file, segment.durationUs / 1000L,
                                discontinuity || (lastDiscontinuity >= 0 && discontinuitySequence != lastDiscontinuity),
                                keyFile, iv, initFile);
                        nextSequence = sequence + 1L;
                        statusText = recordingKey.isEmpty() ? "Live buffer ready" : "Recording";
                        lastDiscontinuity = discontinuitySequence;
                        discontinuity = false;
                    }
                    // An ended playlist finishes the capture normally, without rethrowing.
                    if (media.hasEndTag) {
                        return;
                    }
                    // Waits half the target duration, kept between 500 and 3000 ms. A 6 s target
                    // gives 3000 ms, a 10 s target is clamped to 3000 ms, and a 0.8 s target gives
                    // 400, raised to 500.
                    Thread.sleep(Math.max(500L, Math.min(3000L, media.targetDurationUs / 2000L)));
                    failures = 0;
                } catch (IOException e) {
                    // Counts failures across consecutive passes. A pass that reaches the sleep
                    // above resets the count.
                    if (++failures >= 4) {
                        throw e;
                    }
                    statusText = "Reconnecting\u2026";
                    Thread.sleep(1500L);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Each connection gets a new TsCaptureWriter, and try-with-resources closes it before the
     * catch runs. After the first failure, resumed is true so the next writer continues the
     * existing capture. An end of stream while not stopped counts as a failure and leads to a
     * reconnect.
     */
    public final void captureStream(String url) {
        try {
            boolean resumed = false;
            int reconnects = 0;
            while (!stopped) {
                TvStreamSource source = new TvStreamSource(dataSourceFactory);
                long startedAt = SystemClock.elapsedRealtime();
                try {
                    try (TsCaptureWriter writer = new TsCaptureWriter(capture, resumed)) {
                        liveBuffer = writer;
                        Uri uri = Uri.parse(url);
                        Assertions.checkStateNotNull(uri, "The uri must be set.");
                        source.open(new DataSpec.Builder().setUri(uri).setPosition(0L).setLength(-1L).build());
                        byte[] buffer = new byte[32768];
                        while (!stopped) {
                            int read = source.read(buffer, 0, 32768);
                            if (read == -1) {
                                break;
                            }
                            writer.write(read, buffer);
                            statusText = recordingKey.isEmpty() ? "Live buffer ready" : "Recording";
                            // Once a connection has run 30 s, the counter resets, provided video
                            // has arrived. The IOException for no video is caught by the catch
                            // below like any other read failure.
                            if (SystemClock.elapsedRealtime() - startedAt > 30000L) {
                                if (capture.videoBytes() == 0L) {
                                    throw new IOException("This stream does not contain recordable video.");
                                }
                                reconnects = 0;
                            }
                        }
                        if (!stopped) {
                            throw new EOFException("Live stream ended");
                        }
                    } catch (IOException e) {
                        if (stopped) {
                            return;
                        }
                        // With under 256 MiB free the error propagates instead of reconnecting.
                        if (capture.dir.getUsableSpace() < 268435456L) {
                            throw e;
                        }
                        resumed = true;
                        if (++reconnects > 5) {
                            throw new IOException("The stream could not reconnect. Available footage has been kept.");
                        }
                        statusText = "Reconnecting \u00b7 captured footage is safe";
                        // Waits reconnects × 1 s, capped at 5 s: 1 s, 2 s, and so on up to 5 s.
                        // The sixth failure in a row ends the capture with the message above.
                        Thread.sleep(Math.min(5000, reconnects * 1000));
                    }
                } finally {
                    try {
                        source.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Waits until everything captured so far has reached storage.
     */
    public final void awaitCapture() throws IOException {
        CompatibilityRelay relay = this.relay;
        if (relay != null) {
            StorageWriter queue = relay.captureQueue;
            if (queue != null) {
                // Queue a barrier behind the pending writes and wait for the writer to reach it.
                PendingChunk barrier = new PendingChunk(null);
                boolean closed;
                synchronized (queue) {
                    closed = queue.closed;
                    if (!closed) {
                        if (queue.pending.size() >= 128) {
                            throw new IOException("Capture is busy. Try again shortly.");
                        }
                        queue.pending.addLast(barrier);
                        queue.notifyAll();
                    }
                }
                try {
                    // Clearing the interrupt would hide it from the record thread, so the flag is
                    // restored before the IOException is raised.
                    if (!(closed ? queue.started : barrier.latch).await(5L, TimeUnit.SECONDS)) {
                        throw new IOException("Storage is taking too long to finish capture.");
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Capture interrupted", e);
                }
                if (queue.error != null) {
                    throw queue.error;
                }
            }
        } else if (liveBuffer != null) {
            liveBuffer.flush();
        }
    }

    /**
     * Reads to end of stream into memory and fails as soon as the total would pass maxBytes. A
     * length of zero or less reads to the end. If stopped turns true mid-read, the bytes read so
     * far are returned. The source is closed on every path.
     */
    public final byte[] fetchBytes(String url, int maxBytes, long offset, long length) throws IOException {
        TvStreamSource source = new TvStreamSource(dataSourceFactory);
        try {
            Uri uri = Uri.parse(url);
            long requested = length > 0L ? length : -1L;
            Assertions.checkStateNotNull(uri, "The uri must be set.");
            source.open(new DataSpec.Builder().setUri(uri).setPosition(offset).setLength(requested).build());
            // 2097152 is the limit only captureHls uses for playlists, so it also marks playlist
            // fetches.
            if (maxBytes == 2097152) {
                // Playlist fetch: remember where redirects ended so relative URIs resolve against it.
                resolvedUrl = source.getUri() == null ? url : source.getUri().toString();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[32768];
            while (!stopped) {
                int read = source.read(buffer, 0, 32768);
                if (read == -1) {
                    break;
                }
                if (out.size() + read > maxBytes) {
                    throw new IOException("Stream segment exceeds recording limit");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            source.close();
        }
    }

    /**
     * Downloads into a temp file inside capture.dir and returns it; the caller becomes its owner.
     * Fails when free space is under 256 MiB, when the body passes 64 MiB, or with
     * InterruptedIOException if stopped turns true. Every error leaves through sneakyThrow
     * unchanged.
     */
    public final File downloadSegment(long offset, long length, String url) throws IOException {
        try {
            if (capture.dir.getUsableSpace() < 268435456L) {
                throw new IOException("Storage is low. Your recording has been saved up to this point.");
            }
            File file = File.createTempFile("hls-", ".part", capture.dir);
            TvStreamSource source = new TvStreamSource(dataSourceFactory);
            boolean deleteFile = true;
            Throwable failure;
            // Every failure breaks out of this block to the shared close and delete below. Only
            // the success path returns from inside it.
            download:
            {
                FileOutputStream out;
                try {
                    out = new FileOutputStream(file);
                    try {
                        Uri uri = Uri.parse(url);
                        long written = 0L;
                        long requested = length > 0L ? length : -1L;
                        Assertions.checkStateNotNull(uri, "The uri must be set.");
                        source.open(new DataSpec.Builder().setUri(uri).setPosition(offset).setLength(requested).build());
                        byte[] buffer = new byte[32768];
                        while (!stopped) {
                            int read = source.read(buffer, 0, 32768);
                            if (read == -1) {
                                break;
                            }
                            written += (long) read;
                            if (written > 67108864L) {
                                throw new IOException("Stream segment exceeds recording limit");
                            }
                            out.write(buffer, 0, read);
                        }
                        if (stopped) {
                            throw new InterruptedIOException();
                        }
                    } catch (Throwable t) {
                        try {
                            out.close();
                        } catch (Throwable suppressed) {
                            t.addSuppressed(suppressed);
                        }
                        throw t;
                    }
                } catch (Throwable t) {
                    failure = t;
                    break download;
                }
                // If only the final close fails, deleteFile is set to false so the completed
                // download stays on disk.
                try {
                    out.close();
                } catch (Throwable t) {
                    failure = t;
                    deleteFile = false;
                    break download;
                }
                source.close();
                return file;
            }
            try {
                source.close();
            } finally {
                if (deleteFile) {
                    file.delete();
                }
            }
            throw failure;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Drains capture first; if that fails, the recording is treated as partial. finishRecording
     * returns totals as bytes at index 0 and duration at index 1. recordingKey is cleared on every
     * path, even when the recording entry is no longer found.
     */
    public final synchronized void stopCurrentRecording(boolean partial) {
        if (recordingKey.isEmpty()) {
            return;
        }
        Recording recording = recordingStore.findRecording(recordingKey);
        try {
            awaitCapture();
        } catch (Exception e) {
            statusText = "Capture stopped early. Available footage has been kept.";
            partial = true;
        }
        try {
            long[] totals = capture.finishRecording();
            if (recording != null) {
                long bytes = recording.byteCount = totals[0];
                recording.durationMillis = totals[1];
                // Zero bytes always means "failed". Otherwise partial gives "partial" and its
                // detail is the current statusText, such as the early-stop message set above. A
                // full capture gives "saved" with an empty detail.
                recording.state = bytes == 0L ? "failed" : partial ? "partial" : "saved";
                recording.detail = partial ? statusText : bytes == 0L ? "No footage was received." : "";
                recordingStore.saveRecording(recording);
            }
        } catch (Exception e) {
            if (recording != null) {
                RecordingStore store = recordingStore;
                recording.state = "partial";
                recording.detail = "Recording finalization failed. Available files have been kept.";
                try {
                    store.saveRecording(recording);
                } catch (Exception ignored) {
                }
            }
        }
        recordingKey = "";
    }

    /**
     * The title follows recordingKey. The Stop action sends the "stop" action back to
     * onStartCommand, which calls shutdown. Request codes 0 and 1 keep the two pending intents
     * distinct.
     */
    public final Notification buildNotification() {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, DvrPlayerActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, DvrService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? DvrNotifications.createDvrNotification(this) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle((recordingKey.isEmpty() ? "Live TV · " : "Recording · ") + channelName)
                .setContentText(statusText).setContentIntent(open).setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, "Stop", stop).build();
    }

    /**
     * Re-reads the playlist to find the channel this service is capturing.
     */
    public final Channel findChannel(String playlist) {
        try {
            PrefsStore store = new PrefsStore(this);
            if (XtreamUtils.isXtreamUrl(playlist)) {
                PlaylistCancelTracker tracker = catalogCache = new PlaylistCancelTracker();
                for (Channel channel : (List<Channel>) DirectoryCache.fetchChannels(new CatalogCache(this),
                        new DirectoryCache(this).fetchDirectory(playlist, tracker).findCategory(channelGroup),
                        tracker, false)) {
                    if (channel.url.equals(activeKey) || channel.name.equals(channelName) && channel.group.equals(channelGroup)) {
                        return channel;
                    }
                }
            } else {
                PlaylistCancelTracker cache = catalogCache = new PlaylistCancelTracker();
                for (Channel channel : (Iterable<Channel>) store.getChannels(playlist, cache, new PlaylistTask(6, playlist, cache), null)) {
                    if (channel.url.equals(activeKey) || channel.name.equals(channelName) && channel.group.equals(channelGroup)) {
                        return channel;
                    }
                }
            }
            throw new IOException("This channel is no longer available.");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * stopped is set before anything else so every read loop ends at its next check. cleanupLatch
     * is replaced before the cleanup thread starts, so waiters see this shutdown's latch.
     * Foreground removal runs on the main thread, or is posted there as DvrStopTask. The daemon
     * cleanup thread does not keep the process alive.
     */
    public final void shutdown() {
        // Exactly one caller wins the transition; the heavy release runs on a separate thread.
        if (!stopping.compareAndSet(false, true)) {
            return;
        }
        stopped = true;
        CountDownLatch cleanup = cleanupLatch = new CountDownLatch(1);
        handler.removeCallbacks(backgroundCapture);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stopForeground(true);
            stopSelf();
        } else {
            handler.post(new DvrStopTask(this, 0));
        }
        Thread cleaner = new Thread(new DvrShutdownTask(this, cleanup, 0), "FenreRen DVR cleanup");
        cleaner.setDaemon(true);
        cleaner.start();
    }

    /**
     * Posts a step to the cleanup executor while the service still accepts one.
     */
    public final void postCleanup(Runnable task) {
        if (!stopped) {
            try {
                cleanupExecutor.execute(new DvrRunTask(5, this, task));
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * Returning null means the service cannot be bound and is driven only through start intents.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On API 26 and later, the "dvr" channel must exist before buildNotification runs in
     * onStartCommand.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        recordingStore = new RecordingStore(this);
        backgroundSource = new LiveTvApiClient(this);
        instance = this;
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("dvr", "Live TV recordings",
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public final void onDestroy() {
        shutdown();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int id) {
        if (stopped || recordExecutor.isShutdown() || cleanupExecutor.isShutdown()) {
            stopSelf(id);
            return START_NOT_STICKY;
        }
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("stop".equals(intent.getAction())) {
            shutdown();
            return START_NOT_STICKY;
        }
        if ("stop_recording".equals(intent.getAction())) {
            postCleanup(new DvrStopTask(this, 1));
            return START_NOT_STICKY;
        }
        String key = intent.getStringExtra("key");
        String requestedRecording = intent.getStringExtra("recording");
        if (!activeKey.isEmpty()) {
            if (!activeKey.equals(key)) {
                // Only one channel can be captured at a time.
                Recording requested = recordingStore.findRecording(requestedRecording);
                if (requested != null) {
                    RecordingStore store = recordingStore;
                    requested.state = "failed";
                    requested.detail = "Another channel was already recording or paused.";
                    try {
                        store.saveRecording(requested);
                    } catch (Exception ignored) {
                    }
                }
            } else if (requestedRecording != null && !requestedRecording.isEmpty()) {
                if (recordingKey.isEmpty()) {
                    postCleanup(new RecordingTask(this, requestedRecording, 1));
                    return START_NOT_STICKY;
                }
                if (!requestedRecording.equals(recordingKey)) {
                    Recording requested = recordingStore.findRecording(requestedRecording);
                    if (requested != null) {
                        RecordingStore store = recordingStore;
                        requested.state = "failed";
                        requested.detail = "Another recording was still in progress at the scheduled start.";
                        try {
                            store.saveRecording(requested);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return START_NOT_STICKY;
        }
        activeKey = key == null ? "" : key;
        channelName = intent.getStringExtra("name");
        channelGroup = intent.getStringExtra("group");
        try {
            // Must come right after a startForegroundService launch. If it fails, the requested
            // recording is marked failed and the service stops.
            startForeground(4051, buildNotification());
        } catch (RuntimeException e) {
            Recording recording = recordingStore.findRecording(requestedRecording);
            if (recording != null) {
                RecordingStore store = recordingStore;
                recording.state = "failed";
                recording.detail = "Background recording could not start.";
                try {
                    store.saveRecording(recording);
                } catch (Exception ignored) {
                }
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FenreRen:DVR");
        // 21,660,000 ms is six hours and one minute, one minute past the deadline set below.
        wakeLock.acquire(21660000L);
        Runnable hook = onStartHook;
        if (hook != null) hook.run();
        deadlineAt = System.currentTimeMillis() + 21600000L;
        // Lets beginRecording accept this recording once capture exists.
        pendingKey = requestedRecording != null ? requestedRecording : "";
        recordExecutor.execute(new RecordingTask(this, requestedRecording, 0));
        handler.post(backgroundCapture);
        return START_NOT_STICKY;
    }

    @Override
    public final void onTimeout(int id, int type) {
        timedOut = true;
        statusText = "Android ended background recording. Available footage was saved.";
        shutdown();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** How far the capture runs behind the live edge, in microseconds. */
    public volatile long lagMicros;
    /** The deadline of the last capture started, read by the DVR player when it opens without an id. */
    public static volatile long lastDeadline;
}
