package tv.fenreren.android.livetv;

import android.net.Uri;

import java.io.File;
import java.util.Locale;

/**
 * A DVR service job for one recording id: kind 0 is the capture loop (find the channel, capture
 * it as HLS or as a stream), kind 1 starts the recording with that id, e.g. ("rec-17", 1).
 * The capture loop waits for the previous service's cleanup, takes what Live TV handed over
 * (channel, lease, relay, stream factory; each slot is cleared once taken), or else looks the
 * channel up in the playlist, keeps the live buffer in cacheDir/dvr-live, starts the pending
 * recording and captures a path ending in .m3u8 as HLS, anything else as a TS stream. When the
 * capture ends the service shuts down; on an error its message becomes the status and the
 * recording is kept as partial (or marked failed when it never began).
 */
public final class RecordingTask implements Runnable {
    public final DvrService service;
    public final String recordingId;
    public final int kind;

    public RecordingTask(DvrService service, String recordingId, int kind) {
        this.service = service;
        this.recordingId = recordingId;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Kind 1 only starts the recording: it does not wait, capture or shut the service down.
        if (kind == 1) {
            service.beginRecording(recordingId);
            return;
        }
        DvrService service = this.service;
        try {
            // An interruption or other failure while waiting goes to the catch below like any
            // capture error.
            service.previousCleanup.await();
            Channel channel = DvrService.fakeChannel;
            PlaybackLease lease = DvrService.fakeSession;
            LiveTvClient factory = DvrService.fakeDataSourceFactory;
            SegmentRecorder store = DvrService.fakeCapture;
            // Each handed-over slot is read once and then cleared, so a later service started
            // without a handover cannot pick up stale objects.
            service.relay = DvrService.fakeRelay;
            DvrService.fakeChannel = null;
            DvrService.fakeSession = null;
            DvrService.fakeDataSourceFactory = null;
            DvrService.fakeCapture = null;
            DvrService.fakeRelay = null;
            service.session = lease;
            // With no handed-over factory, a fresh long-poll client is used.
            service.dataSourceFactory = factory != null ? factory : new LiveTvClient(HttpClients.longPollClient, true, null, null);
            if (channel == null) channel = service.findChannel(service.activeKey);
            if (store == null) {
                File dir = new File(service.getCacheDir(), "dvr-live");
                // Without a handed-over store, the live buffer starts empty on every capture.
                RecordingStore.deleteRecursively(dir);
                store = new SegmentRecorder(dir, false);
            }
            service.capture = store;
            // Checking and starting under the service lock keeps pendingKey from changing between
            // the two.
            synchronized (service) {
                if (!service.pendingKey.isEmpty()) service.beginRecording(service.pendingKey);
            }
            // Only the path decides, so "/live/ch.M3U8" is HLS but "/play?f=x.m3u8" is captured as
            // a stream.
            String path = Uri.parse(channel.url).getPath();
            if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8")) service.captureHls(channel.url);
            else service.captureStream(channel.url);
        } catch (Throwable error) {
            // After a stop, errors are expected and leave the status and the recordings as they
            // are.
            if (!service.stopped) {
                service.statusText = error.getMessage() != null ? error.getMessage() : "Capture stopped early. Available footage has been kept.";
                synchronized (service) {
                    Recording pending = service.recordingStore.findRecording(service.pendingKey);
                    if (pending != null) {
                        pending.state = "failed";
                        pending.detail = service.statusText;
                        try {
                            // A failed save is ignored, so the current recording is still stopped
                            // and the service still shut down.
                            service.recordingStore.saveRecording(pending);
                        } catch (Exception ignored) {
                        }
                        service.pendingKey = "";
                    }
                    service.stopCurrentRecording(true);
                }
            }
        }
        // Reached after capture returns and after a handled error.
        service.shutdown();
    }
}
