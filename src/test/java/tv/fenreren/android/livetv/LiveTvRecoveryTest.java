package tv.fenreren.android.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Issue 10, the screen's own retry and recovery steps (LiveTvActionRunnable2, LiveTvActionTask),
 * against the same stand-ins and data as LiveTvActivityTest: a catalogue load that fails, a channel
 * whose provider stalls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = tv.fenreren.android.ui.SurfaceHost.class)
public class LiveTvRecoveryTest {
    ActivityController<LiveTvActivity> controller;

    @Before
    public void setUp() throws Exception {
        new LiveTvActivityTest().setUp();
        // A stalled.txt left by an earlier run would stall channel 106 in tests that do not expect
        // it.
        Files.deleteIfExists(LiveTvActivityTest.IPTV.resolve("stalled.txt"));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
            // The screen's worker may still be writing to the catalogue that the next test closes.
            controller.get().worker.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        }
        Files.deleteIfExists(LiveTvActivityTest.IPTV.resolve("stalled.txt"));
    }

    LiveTvActivity start() {
        controller = Robolectric.buildActivity(LiveTvActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper a second of its clock at a time until the condition holds (at most 150 s of it). */
    static void awaitSeconds(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 150 steps of one looper second; the real sleep gives the screen's worker time,
        // since the looper clock does not run it.
        for (int i = 0; i < 150; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (condition.getAsBoolean()) return;
            Thread.sleep(30);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * J42, J43: the provider no longer has the lease's playlist (404) when its catalogue is no
     * longer fresh; the catalogue the last load saved for it is shown meanwhile, and the load is
     * tried again 30 s later, when the playlist is back.
     */
    @Test
    public void failedLoadShowsSavedCatalogueAndRetries() throws Exception {
        Path playlist = LiveTvActivityTest.IPTV.resolve("lists/world.m3u");
        LiveTvActivityTest.source("https://iptv.example/lists/world.m3u");
        LiveTvActivity first = start();
        LiveTvActivityTest.await("catalogue", () -> LiveTvActivityTest.status(first).equals("4 channels"));
        controller.pause().stop().destroy();
        // Saved ten minutes ago: no longer fresh (five minutes).
        CatalogCache.database.execSQL("UPDATE catalog SET saved=saved-?", new Object[] {600_000L});
        List<String> lines = Files.readAllLines(playlist);
        Files.delete(playlist);

        LiveTvActivity a = start();
        LiveTvActivityTest.await("saved catalogue", () -> LiveTvActivityTest.status(a).equals("4 saved channels"));
        assertEquals(4, a.channels.size());
        assertTrue(a.browser.countryCodes.containsAll(Arrays.asList("GB", "US")));
        // A fifth channel in a new country tells the retried load apart from the saved four.
        lines.addAll(Arrays.asList("#EXTINF:-1 group-title=\"DE | News\",Tagesschau", "https://iptv.example/live/alice/secret/104.ts"));
        Files.write(playlist, lines);
        awaitSeconds("retry", () -> LiveTvActivityTest.status(a).equals("5 channels"));
        assertTrue(a.browser.countryCodes.contains("DE"));
        // One acquire per start; the retry reuses the second start's lease.
        assertEquals(2, LiveTvActivityTest.requests().stream().filter(l -> l.contains("/acquire")).count());
    }

    /**
     * J51: a channel whose provider answers and then sends nothing never plays; 20 s after each
     * start the buffering timeout hands it to recovery, which starts it again (1, 2, 3 s later,
     * under the same lease); after the third try it is shown unavailable and the lease goes idle.
     */
    @Test
    public void stalledChannelRecoversThreeTimesThenUnavailable() throws Exception {
        Files.write(LiveTvActivityTest.IPTV.resolve("channels.txt"), Arrays.asList(
                "101\tBBC News\t1\tUK | News\tbb1919", "106\tStalled News\t1\tUK | News\t444444"));
        Files.write(LiveTvActivityTest.IPTV.resolve("stalled.txt"), Arrays.asList("106"));
        Files.write(LiveTvActivityTest.IPTV.resolve("lists/stall.m3u"), Arrays.asList(
                "#EXTM3U",
                "#EXTINF:-1 group-title=\"UK | News\",BBC News",
                "https://iptv.example/live/alice/secret/101.ts",
                "#EXTINF:-1 group-title=\"UK | News\",Stalled News",
                "https://iptv.example/live/alice/secret/106.ts"));
        LiveTvActivityTest.source("https://iptv.example/lists/stall.m3u");
        LiveTvActivity a = start();
        LiveTvActivityTest.await("country grid", () -> a.browser.channels.contains("GB"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("GB"), 0);
        a.adapter.getView(LiveTvActivityTest.rowNames(a).indexOf("Stalled News"), null, a.channelList).performClick();
        // generation counts playback starts; each recovery start adds one.
        int started = a.generation;
        awaitSeconds("first recovery", () -> a.generation == started + 1);
        assertEquals(1, a.recoveryAttempts);
        assertTrue(a.wantsPlayback);
        awaitSeconds("unavailable", () -> LiveTvActivityTest.status(a).equals("Stalled News is not available right now"));
        // Three restarts and a fourth attempt that gives up: attempts reach 4 while generation
        // rises only by 3.
        assertEquals(4, a.recoveryAttempts);
        assertEquals(started + 3, a.generation);
        assertFalse(a.wantsPlayback);
        // A single acquire shows every restart ran under the first lease.
        assertEquals(1, LiveTvActivityTest.requests().stream().filter(l -> l.contains("/acquire")).count());
        LiveTvActivityTest.await("idle", () -> LiveTvActivityTest.requested("POST /live-tv/api/v1/leases/ID/idle"));
    }
}
