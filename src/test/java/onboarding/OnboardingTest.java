package onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.SystemClock;
import drataren.TaskRunner;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** J101: the funnel's rules (whitelist, dedupe, batches of 15) through the stand-in S14 server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnboardingTest {
    @Test
    public void recordedEventsReachTheServerInBatchesOf15() throws Exception {
        server.StubServers.ensureRunning();
        Path received = Paths.get("target/stub-data/events.example/received.jsonl");
        // Deleted so the counts below see only this test's batches.
        Files.deleteIfExists(received);
        Onboarding.nextSyncTime = 0;                                    // an earlier test's app may have flushed last
        Onboarding.appContext = RuntimeEnvironment.getApplication();
        // The same start step the application runs; it opens the event store that recordEvent
        // writes to.
        new TaskRunner(3).run();                                        // the app's start step
        Onboarding.recordEvent("onboarding", "started", "", null);
        Onboarding.recordEvent("onboarding", "started", "", null);      // once per install
        Onboarding.recordEvent("settings", "shown", "visible", null);   // prompt not whitelisted
        Onboarding.recordEvent("language", "Shown!", "visible", null);  // malformed action
        // 17 plus the one accepted "started" make 18 events: a batch of 15 and one of 3.
        for (int i = 0; i < 17; i++) Onboarding.logVisible("language");
        // Waiting on an empty task lets the recording work queued before it be taken up before the
        // flush.
        Onboarding.scheduler.submit(() -> { }).get();
        Thread.sleep(1000);                                             // the write-triggered flush
        Onboarding.scheduler.submit(() -> { }).get();
        Onboarding.executor.submit(() -> { }).get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));             // past the 2 s spacing
        Onboarding.executor.submit(Onboarding::flushEvents).get();
        List<String> batches = Files.readAllLines(received);
        assertEquals(2, batches.size());
        // Pieces minus one is the number of event ids in each batch.
        assertEquals(15, batches.get(0).split("\"event_id\"").length - 1);
        assertEquals(3, batches.get(1).split("\"event_id\"").length - 1);
        // Recorded twice, delivered once.
        assertEquals(1, String.join("", batches).split("\"started\"").length - 1);
        assertFalse(String.join("", batches).contains("settings"));
        try (android.database.Cursor c = Onboarding.database.getReadableDatabase().rawQuery("SELECT id FROM events", null)) {
            assertEquals(0, c.getCount());                              // delivered rows are gone
        }
    }
}
