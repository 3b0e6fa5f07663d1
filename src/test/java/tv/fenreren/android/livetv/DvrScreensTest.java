package tv.fenreren.android.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.fenreren.android.MainActivity;

/**
 * J60-J62: the recordings screen over an index the test writes (J61), the DVR player on a saved
 * recording and on the live buffer of a running capture (pause, resume, record).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrScreensTest {
    Application app;
    RecordingStore store;

    @Before
    public void setUp() throws Exception {
        // The stub hosts must be up before any test, since the timeshift test's capture reads its
        // channel from them.
        server.StubServers.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        store = new RecordingStore(app);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, with or without a capture, so a capture started by one test never
        // carries into the next.
        DvrCaptureTest.stopCapture();
    }

    /**
     * Collects text depth first in layout order, which the newest-first assertion relies on. A
     * hidden view hides its whole subtree, and empty texts are skipped.
     */
    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    static List<String> screen(Activity activity) {
        List<String> out = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Returns the first exact match in depth-first order. Unlike texts, it does not look at
     * visibility.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // On a miss, the failure lists the visible texts so the screen's actual labels show up in
        // the report.
        assertNotNull("no " + text + " in " + screen(activity), view);
        view.performClick();
    }

    /** A saved recording with two 4 s segments of a clip, as the DVR service leaves one. */
    Recording savedRecording(String name, long start) throws Exception {
        Recording recording = new Recording();
        recording.key = "http://tv-streams.example/playlist.m3u";
        recording.name = name;
        recording.group = "General";
        recording.startTime = start;
        recording.endTime = start + 600_000L;
        // The scratch directory is keyed by the recording id, so recordings made in one test never
        // share it.
        SegmentRecorder capture = new SegmentRecorder(new File(app.getCacheDir(), "clip-" + recording.id), false);
        capture.startRecording(store.recordingFile(recording.id));
        // finishRecording runs only after the writer has been closed, once the whole clip has
        // reached the recorder.
        try (TsCaptureWriter writer = new TsCaptureWriter(capture, false)) {
            byte[] clip = TsClip.make(200, 900_000L);
            writer.write(clip.length, clip);
        }
        // totals[0] is the byte count and totals[1] the length in ms; each clip gives 7960 ms,
        // listed as 0:07.
        long[] totals = capture.finishRecording();
        recording.byteCount = totals[0];
        recording.durationMillis = totals[1];
        recording.state = "saved";
        store.saveRecording(recording);
        return recording;
    }

    /**
     * J60, J61: saved and scheduled recordings are listed on their
     * tabs, an interrupted one is repaired to partial, Play opens the player with the id, Delete
     * removes the entry and its files after confirming.
     */
    @Test
    public void recordingsScreenListsPlaysAndDeletes() throws Exception {
        long now = System.currentTimeMillis();
        // Start times put the entries 2 h, 1 h and 10 min in the past, so newest first is Cut Off
        // Show, Cup Final, Evening News.
        Recording news = savedRecording("Evening News", now - 7_200_000L);
        Recording match = savedRecording("Cup Final", now - 3_600_000L);
        Recording later = new Recording();
        later.name = "Late Movie";
        later.startTime = now + 3_600_000L;
        later.endTime = now + 7_200_000L;
        store.saveRecording(later);
        Recording broken = savedRecording("Cut Off Show", now - 600_000L);
        // Its files are complete but it is left as still recording; opening the screen must repair
        // it to partial.
        broken.state = "recording";
        store.saveRecording(broken);

        RecordingsActivity screen = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        // The list fills in after setup, so the test waits for an entry instead of reading at
        // once.
        DvrCaptureTest.waitFor("the list", () -> screen(screen).contains("Cup Final"));
        List<String> text = screen(screen);
        assertTrue(text.toString(), text.contains("Evening News"));
        assertTrue(text.toString(), text.contains("Cut Off Show"));
        // A future start belongs on the Scheduled tab only.
        assertFalse(text.toString(), text.contains("Late Movie"));
        assertEquals("partial", store.findRecording(broken.id).state);
        // The repair recomputes the length from the files: the same 7960 ms as a saved clip.
        assertEquals(7960L, store.findRecording(broken.id).durationMillis);
        assertTrue(text.toString(), text.contains("Recording was interrupted when the app or device stopped. Available footage has been kept."));
        assertTrue(text.toString(), text.contains("0:07 · " + android.text.format.Formatter.formatFileSize(screen, match.byteCount)));

        // The first Play button is the newest entry's, so the id below is the repaired
        // recording's.
        click(screen, "▶ Play");
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(DvrPlayerActivity.class.getName(), play.getComponent().getClassName());
        // Newest first: the repaired partial recording leads the list.
        assertTrue(text.indexOf("Cut Off Show") < text.indexOf("Cup Final") && text.indexOf("Cup Final") < text.indexOf("Evening News"));
        assertEquals(broken.id, play.getStringExtra("id"));

        String deleted = play.getStringExtra("id");
        // The first Delete also belongs to the repaired recording; the index goes from four
        // entries (three saved, one scheduled) to three.
        click(screen, "Delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DvrCaptureTest.waitFor("the deletion", () -> store.findRecording(deleted) == null);
        assertFalse(store.recordingFile(deleted).exists());
        assertEquals(3, store.readIndex().size());

        click(screen, "Scheduled");
        DvrCaptureTest.waitFor("the scheduled tab", () -> screen(screen).contains("Late Movie"));
        // getDateTimeInstance(2, 3) is a MEDIUM date with a SHORT time.
        assertTrue(screen(screen).contains("SCHEDULED · " + java.text.DateFormat.getDateTimeInstance(2, 3).format(new java.util.Date(later.startTime))));
    }

    /** The main bar's My Recordings opens the recordings screen. */
    @Test
    @Config(application = tv.fenreren.android.FenreRenApplication.class, qualifiers = "w960dp-h540dp-land-television")
    public void mainBarOpensRecordings() {
        // Only this test uses the app's own Application class and a TV landscape screen for
        // MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "My Recordings");
        assertEquals(RecordingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** J62 on a saved recording: its name and length; an unknown id says it is unavailable. */
    @Test
    public void playerOpensSavedRecording() throws Exception {
        Recording recording = savedRecording("Cup Final", System.currentTimeMillis() - 3_600_000L);
        DvrPlayerActivity player = Robolectric.buildActivity(DvrPlayerActivity.class,
                new Intent(app, DvrPlayerActivity.class).putExtra("id", recording.id)).setup().get();
        // Runs the player's posted loading work before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> text = screen(player);
        assertTrue(text.toString(), text.contains("Cup Final"));
        // Only the total after the slash is fixed; the position before it is not checked.
        assertTrue(text.toString(), text.stream().anyMatch(t -> t.endsWith(" / 0:07 · On this device")));
        assertFalse(text.contains("Go Live"));

        // An id the store has no entry for shows the unavailable message instead of a player.
        DvrPlayerActivity missing = Robolectric.buildActivity(DvrPlayerActivity.class,
                new Intent(app, DvrPlayerActivity.class).putExtra("id", "00000000-0000-0000-0000-000000000000")).setup().get();
        assertTrue(screen(missing).contains("Recording is unavailable."));
    }

    /** J62 on the live buffer: it plays once two segments exist, pauses, resumes and starts a recording. */
    @Test
    public void playerPausesAndResumesTimeshift() throws Exception {
        java.nio.file.Path data = java.nio.file.Paths.get("target/stub-data/tv-streams.example");
        Files.createDirectories(data);
        DvrCaptureTest.writeChannel("kids", 100);
        DvrService.fakeChannel = new Channel("Kids TV", "Family", "xtream:3", "http://tv-streams.example/live/kids.ts", "");
        DvrService.launch(app, "http://tv-streams.example/playlist.m3u", "Kids TV", "Family", null, false);
        // launch only records the start intent under Robolectric, so the service is built by hand
        // from it and given start id 1.
        DvrService service = Robolectric.buildService(DvrService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();

        // With no id extra, the player shows the live buffer of the running capture.
        DvrPlayerActivity player = Robolectric.buildActivity(DvrPlayerActivity.class, new Intent(app, DvrPlayerActivity.class)).setup().get();
        DvrCaptureTest.waitFor("the buffer", () -> screen(player).stream().anyMatch(t -> t.startsWith("Live buffer ready · ")));
        assertTrue(screen(player).contains("Kids TV"));
        click(player, "Ⅱ Pause");
        DvrCaptureTest.waitFor("paused", () -> screen(player).stream().anyMatch(t -> t.startsWith("Live buffer ready · Paused · ")));
        click(player, "▶ Resume");
        DvrCaptureTest.waitFor("resumed", () -> screen(player).contains("Ⅱ Pause"));
        assertFalse(screen(player).stream().anyMatch(t -> t.contains("Paused")));

        click(player, "● Record");
        DvrCaptureTest.waitFor("recording", () -> screen(player).contains("■ Stop recording"));
        // recordingKey is the id the new recording is stored under.
        Recording recording = store.findRecording(service.recordingKey);
        assertEquals("Kids TV", recording.name);
        assertEquals("recording", recording.state);
        click(player, "■ Stop recording");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stop goes out as a service intent that Robolectric does not deliver, so it is passed
        // to onStartCommand with start id 2.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("stop_recording", stop.getAction());
        service.onStartCommand(stop, 0, 2);
        DvrCaptureTest.waitFor("saved", () -> "saved".equals(store.findRecording(recording.id).state));
    }
}
