package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;

import tv.fenreren.android.FenreRenApplication;

/** J96: the manager's start-up jobs, reported events, the stall check and the store's bounds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiagnosticsManagerTest {
    /**
     * This is captured at construction, before any manager replaces the default handler.
     */
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        // Clearing the static instance keeps events from later tests out of this test's manager.
        DiagnosticsManager.instance = null;
    }

    @Test
    public void startJobsAndReportedEventsAreStored() throws Exception {
        FenreRenApplication app = DiagnosticsTestSupport.app();
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // A fake ANR exit for this package, read by the manager's start-up jobs.
        shadowOf(activityManager).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(1000L).build());
        DiagnosticsManager manager = new DiagnosticsManager(app);
        DiagnosticsManager.recordCriticalEvent("update_transfer", DiagnosticsManager.jsonWith("part_bytes", 42));
        DiagnosticsManager.queueEvent("entry_origin", DiagnosticsManager.jsonWith("origin", "launcher"));
        // Running the task once stores exactly one heartbeat.
        new TelemetryTask(manager, 9).run();

        assertEquals(42, DiagnosticsTestSupport.events(manager, "update_transfer").get(0).getJSONObject("data").getInt("part_bytes"));
        assertEquals(1, DiagnosticsTestSupport.events(manager, "entry_origin").size());
        assertEquals(1, DiagnosticsTestSupport.events(manager, "heartbeat").size());
        assertEquals("anr", DiagnosticsTestSupport.events(manager, "process_exit").get(0).getJSONObject("data").getString("reason_name"));
        assertEquals(app.getPackageName(), DiagnosticsTestSupport.events(manager, "platform_start").get(0).getJSONObject("data").getString("process"));
        assertTrue(DiagnosticsTestSupport.events(manager, "memory_sample").size() >= 1);
        assertEquals(1, DiagnosticsTestSupport.events(manager, "device_context").size());
        // A second look at the exit history reports nothing twice.
        DiagnosticsManager.collectExitHistory(manager);
        assertEquals(1, DiagnosticsTestSupport.events(manager, "process_exit").size());
    }

    @Test
    public void unansweredPingIsReportedOnceAsStall() throws Exception {
        DiagnosticsManager manager = new DiagnosticsManager(DiagnosticsTestSupport.app());
        // The first check sends a ping and starts the wait.
        manager.checkMainThreadStall();
        synchronized (manager.stallState) {
            // Back-dates the pending ping under stallState's monitor, so the next check sees it
            // unanswered past the threshold.
            manager.stallState.startTimeNs -= DiagnosticsManager.STALL_THRESHOLD_MS + 1;
        }
        manager.checkMainThreadStall();
        // The stall is already reported, so this check adds nothing.
        manager.checkMainThreadStall();
        JSONObject stall = DiagnosticsTestSupport.events(manager, "main_thread_stall").get(0).getJSONObject("data");
        assertTrue(stall.getLong("waited_ms") > DiagnosticsManager.STALL_THRESHOLD_MS);
        assertEquals(1, DiagnosticsTestSupport.events(manager, "main_thread_stall").size());
        // Idling the main looper answers the ping, which clears hasData.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.stallState.hasData);
    }

    @Test
    public void storeIsBoundedAndEventsWithoutManagerAreCounted() throws Exception {
        long dropped = DiagnosticsManager.droppedCount.get();
        // No manager exists at this point, so the event is counted as dropped instead of stored.
        DiagnosticsManager.recordEvent("early", new JSONObject());
        assertEquals(dropped + 1, DiagnosticsManager.droppedCount.get());
        DiagnosticsManager manager = new DiagnosticsManager(DiagnosticsTestSupport.app());
        for (int index = 0; index < DiagnosticsManager.MAX_STORED_EVENTS + 5; index++) {
            // Five events past the cap: the store stays at MAX_STORED_EVENTS and the overflow
            // counts as dropped.
            manager.persistEvent(manager.buildEvent("filler", null, index), false);
        }
        assertEquals(DiagnosticsManager.MAX_STORED_EVENTS, manager.listEvents(5).length);
        // The count is at least one early event plus five overflow. It is ">=" because start-up
        // events may also be dropped.
        assertTrue(DiagnosticsManager.droppedCount.get() >= dropped + 6);
    }
}
