package tv.fenreren.android.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J56-J58 against the stream stand-in (tv-streams.example): channels are TS clips the test writes,
 * played in a loop at four times real time, so the source timestamps jump back at every loop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrCaptureTest {
    /**
     * The stream server serves channel files from this directory.
     */
    static final Path DATA = Paths.get("target/stub-data/tv-streams.example");
    Application app;

    @Before
    public void setUp() throws Exception {
        server.StubServers.ensureRunning();
        Files.createDirectories(DATA);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        stopCapture();
    }

    /** Ends a capture a test left running, so the next test starts with none. */
    static void stopCapture() throws Exception {
        DvrService service = DvrService.instance;
        if (service != null) service.shutdown();
        // Waits for the service's cleanup so the next test does not race its file writes; the
        // statics are cleared so the next test builds its own service.
        DvrService.cleanupLatch.await(10, TimeUnit.SECONDS);
        DvrService.instance = null;
        DvrService.fakeChannel = null;
    }

    static void writeChannel(String name, int frames) throws Exception {
        Files.createDirectories(DATA);
        Files.write(DATA.resolve(name + ".ts"), TsClip.make(frames, 900_000L));
        // The ".speed" file sets the loop to four times real time.
        Files.writeString(DATA.resolve(name + ".speed"), "4");
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // A 15 s wall-clock deadline; the failure includes the service's status text.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " / " + (DvrService.instance == null ? "" : DvrService.instance.statusText));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Hands a channel over as Live TV does, launches the service with a recording, returns it running. */
    DvrService startCapture(String url, Recording recording) throws Exception {
        // Set before launch: the service takes the channel from here, not from a playlist lookup.
        DvrService.fakeChannel = new Channel("News 24", "General", "xtream:24", url, "");
        DvrService.launch(app, "http://tv-streams.example/playlist.m3u", "News 24", "General",
                recording == null ? null : recording.id, false);
        // launch only starts an intent, which Robolectric records; the service is then built from
        // that intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        DvrService service = Robolectric.buildService(DvrService.class, intent).create().startCommand(0, 1).get();
        assertEquals(service, DvrService.instance);
        return service;
    }

    static Recording scheduledNow(Application app) throws Exception {
        Recording recording = new Recording();
        recording.key = "http://tv-streams.example/playlist.m3u";
        recording.name = "News 24";
        recording.group = "General";
        // The recording starts now and lasts an hour, longer than any test runs.
        recording.startTime = System.currentTimeMillis();
        recording.endTime = recording.startTime + 3_600_000L;
        new RecordingStore(app).saveRecording(recording);
        return recording;
    }

    /**
     * J56, J57: a TS channel becomes a rolling buffer of %08d.ts segments and a recording of them,
     * the notification (with Stop) telling which; Stop ends the capture and saves the recording.
     */
    @Test
    public void recordsStreamIntoSegmentsAndSavesRecording() throws Exception {
        writeChannel("news", 100);
        Recording recording = scheduledNow(app);
        DvrService service = startCapture("http://tv-streams.example/live/news.ts", recording);
        waitFor("three segments: " + service.statusText, () -> service.capture != null && service.capture.segments.size() >= 3);
        assertEquals(recording.id, service.recordingKey);
        assertEquals("recording", new RecordingStore(app).findRecording(recording.id).state);
        // 4051 is the id the capture's notification is posted under.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4051);
        assertEquals("Recording · News 24", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", shown.actions[0].title.toString());
        String index = new String(Files.readAllBytes(service.capture.getIndexFile().toPath()));
        // The TS capture cuts 4 s segments, named by an eight-digit counter from 00000000.
        assertTrue(index, index.contains("#EXTINF:4.000,\n00000000.ts\n#EXTINF:4.000,\n00000001.ts\n"));

        service.onStartCommand(new Intent(app, DvrService.class).setAction("stop"), 0, 2);
        assertTrue(DvrService.cleanupLatch.await(10, TimeUnit.SECONDS));
        Recording saved = new RecordingStore(app).findRecording(recording.id);
        assertEquals("saved", saved.state);
        // At least the three 4 s segments waited for above: 3 × 4 s = 12 s.
        assertTrue(saved.durationMillis >= 12_000L);
        File dir = new RecordingStore(app).recordingFile(recording.id);
        String playlist = new String(Files.readAllBytes(new File(dir, "index.m3u8").toPath()));
        // ENDLIST is written only once the recording is finished.
        assertTrue(playlist, playlist.endsWith("#EXT-X-ENDLIST\n"));
        // J58: across the clip's loops the recorded PCRs step on by one frame, never back.
        long last = -1;
        int steps = 0;
        for (String line : playlist.split("\n")) {
            if (!line.endsWith(".ts")) continue;
            byte[] data = Files.readAllBytes(new File(dir, line).toPath());
            // TS packets are 188 bytes each; pcr returns a negative value for a packet without a
            // PCR.
            for (int p = 0; p < data.length; p += 188) {
                long pcr = TsClip.pcr(data, p);
                if (pcr < 0) continue;
                if (last >= 0) {
                    // Every PCR must be exactly 3600 above the previous one, across segment files
                    // and the clip's loops.
                    assertEquals("PCR step at packet " + p + " of " + line, 3600L, pcr - last);
                    steps++;
                }
                last = pcr;
            }
        }
        // More than 200 one-frame steps outnumbers the clip's 100 frames twice over, so at least
        // two loops are checked.
        assertTrue(steps > 200);
    }

    /**
     * J56 over HLS: the live window's segments are downloaded into the buffer as they appear, each
     * loop of the channel marked as a discontinuity, with the usage of a started recording saved.
     */
    @Test
    public void capturesLiveHlsWindowWithDiscontinuities() throws Exception {
        writeChannel("sport", 100);
        DvrService service = startCapture("http://tv-streams.example/hls/sport.m3u8", null);
        waitFor("five segments", () -> service.capture != null && service.capture.segments.size() >= 5);
        assertEquals("Live buffer ready", service.statusText);
        String index = new String(Files.readAllBytes(service.capture.getIndexFile().toPath()));
        assertTrue(index, index.contains("#EXT-X-DISCONTINUITY\n"));
        // Over HLS each downloaded segment lasts 2 s, unlike the 4 s of a TS capture.
        assertTrue(index, index.contains("#EXTINF:2.000,\n00000001.ts\n"));
        Recording recording = scheduledNow(app);
        // A start command with a recording id switches the running capture to recording; no new
        // service is built.
        service.onStartCommand(new Intent(app, DvrService.class).putExtra("key", "http://tv-streams.example/playlist.m3u")
                .putExtra("recording", recording.id), 0, 2);
        waitFor("recording", () -> recording.id.equals(service.recordingKey));
        int before = service.capture.segments.size();
        // Counted from the switch, so the segments are written while the recording is running.
        waitFor("two more segments", () -> service.capture.segments.size() >= before + 2);
        waitFor("usage saved", () -> new RecordingStore(app).findRecording(recording.id).byteCount > 0);
    }

    /** A channel the provider does not know: after four failed playlist passes the pending recording fails. */
    @Test
    public void unknownChannelFailsPendingRecording() throws Exception {
        Recording recording = scheduledNow(app);
        startCapture("http://tv-streams.example/hls/missing.m3u8", recording);
        // The missing playlist answers 404; the fourth failed pass marks the recording failed.
        waitFor("failure", () -> "failed".equals(new RecordingStore(app).findRecording(recording.id).state));
        Recording failed = new RecordingStore(app).findRecording(recording.id);
        assertTrue(failed.detail, failed.detail.contains("404"));
    }
}
