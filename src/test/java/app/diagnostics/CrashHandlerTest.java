package app.diagnostics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J95: an uncaught crash is stored once as java_crash, then passed on to the earlier handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {
    @Test
    public void firstCrashIsStoredAndEveryCrashIsChained() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> chained = new CopyOnWriteArrayList<>();
        // The recording handler is installed before the manager, so the manager's handler has it
        // to chain to.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> chained.add(error));
        try {
            DiagnosticsManager manager = new DiagnosticsManager(DiagnosticsTestSupport.app());
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom", new IOException("disk"));
            }, "worker");
            worker.start();
            // The join makes sure the worker's crash has been handled before the second crash is
            // raised.
            worker.join();
            // This goes straight through the manager's handler. Only the first crash is stored,
            // but this one is still chained.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(worker, new RuntimeException("second"));

            List<JSONObject> crashes = DiagnosticsTestSupport.events(manager, "java_crash");
            assertEquals(1, crashes.size());
            JSONObject data = crashes.get(0).getJSONObject("data");
            assertEquals("java.lang.IllegalStateException", data.getString("exception_class"));
            // A thread other than main is reported as "background", not by its name "worker".
            assertEquals("background", data.getString("thread"));
            assertEquals("boom", data.getString("message"));
            // The cause array holds class names, starting with the direct cause.
            assertEquals("java.io.IOException", data.getJSONArray("cause").getString(0));
            assertEquals(2, chained.size());
        } finally {
            // Restoring the handler keeps later tests from chaining into this test's list.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
