package app.control;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J100: events wait until start, then TaskRunner(22) delivers them in order; the queue keeps 200. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsQueueTest {
    @Test
    public void queuedEventsAreDeliveredInOrderOnceStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsQueue.analytics = null;                                // an earlier app start in this sandbox may have set them
        AnalyticsQueue.appContext = null;
        // Waits up to 5 s for a delivery started earlier in this sandbox, so clearing the queue
        // does not race it.
        for (int i = 0; i < 50 && AnalyticsQueue.delivering; i++) Thread.sleep(100);
        AnalyticsQueue.queue.clear();
        // 205 events into a queue that keeps 200: the oldest five are dropped.
        for (int i = 0; i < 205; i++) Analytics.logEvent("e" + i, "x");
        assertEquals(200, AnalyticsQueue.queue.size());                  // oldest 5 dropped
        assertEquals("e5", AnalyticsQueue.queue.peek().name);
        AnalyticsQueue.queue.clear();
        Analytics.logEvent("player_opened", "movie");
        Analytics.logEvent("fullscreen_changed", "entered");
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);
        int before = firebase.getLoggedEvents().size();                 // earlier tests may have logged some
        // Set directly, so delivery goes to the Robolectric Firebase instance the test reads back.
        AnalyticsQueue.analytics = firebase;                            // as built from a Firebase config
        Analytics.start(app);
        // Delivery is asynchronous; waits up to 5 s for the queue to empty.
        for (int i = 0; i < 50 && !AnalyticsQueue.queue.isEmpty(); i++) Thread.sleep(100);
        // Only events logged after the count taken above are compared, each name prefixed with
        // "app:", in the order they were queued.
        assertEquals(Arrays.asList("app:player_opened", "app:fullscreen_changed"), firebase.getLoggedEvents().subList(before, firebase.getLoggedEvents().size()));
    }
}
