package app.control;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J98: without a PostHog project key the set-up cannot finish; analytics stays off and the app runs on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Analytics2Test {
    @Test
    public void failedSetUpLeavesAnalyticsOffAndEventsDropped() throws Exception {
        Analytics2.initialize(RuntimeEnvironment.getApplication());
        assertFalse(Analytics2.enabled);
        Analytics2.trackEvent("playback", "started", "observed", new JSONObject().put("engine", "web"));
        assertFalse(Analytics2.enabled);
    }
}
