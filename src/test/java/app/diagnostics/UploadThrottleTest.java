package app.diagnostics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Immediate uploads go through EventThrottle: a critical event at most once a minute, others once in 15 min. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadThrottleTest {
    /**
     * This is captured before the manager installs its handler, then restored after each test.
     */
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        DiagnosticsManager.instance = null;
    }

    @Test
    public void repeatedFlushesAreThrottled() {
        DiagnosticsManager manager = new DiagnosticsManager(DiagnosticsTestSupport.app());
        long now = System.currentTimeMillis();
        // The first critical upload passes.
        assertTrue(manager.throttleUpload("main_thread_stall", now));
        // A critical upload one second later falls inside the one-minute window.
        assertFalse(manager.throttleUpload("main_thread_stall", now + 1000));
        // A non-critical upload is not held back by the critical one sent at the same time.
        assertTrue(manager.throttleUpload("vod_route_playing", now));
        // update_transfer is critical too and shares the window. A time before the last upload
        // counts as inside it, not as two minutes apart.
        assertFalse(manager.throttleUpload("update_transfer", now - 120_000));
    }
}
