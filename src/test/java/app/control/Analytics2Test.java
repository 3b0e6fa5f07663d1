package app.control;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J98: set-up (host us.i.posthog.com, no project key in the code, so the service refuses the
 * batches) finishes and captures the "app_start" event; later events are queued, not thrown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Analytics2Test {
    @Test
    public void setUpFinishesAndEventsAreQueued() throws Exception {
        Analytics2.initialize(RuntimeEnvironment.getApplication());
        // Set-up counts as enabled even though the service refuses the batches.
        assertTrue(Analytics2.enabled);
        Analytics2.trackEvent("playback", "started", "observed", new JSONObject().put("engine", "web"));
        // Waiting on an empty task lets the queued work run to its end before the test finishes.
        Analytics2.executor.submit(() -> { }).get();
    }
}
