package tv.fenreren.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J2: callbacks wait for the first outcome; a later success still enables WebViews, a later failure never disables them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewWarmupTest {
    @Test
    public void firstOutcomeIsDeliveredOnceAndSuccessSticks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The warmup state is static, so every field is set here: warmup requested, nothing
        // started, not ready.
        WebViewWarmup.warmupRequested.set(true);
        WebViewWarmup.initStarted = false;
        WebViewWarmup.ready = false;
        List<Object> outcomes = new ArrayList<>();
        WebViewWarmup.whenReady(activity, outcomes::add);
        // Before any outcome, createWebView throws.
        assertThrows(WebViewUnavailableException.class, () -> WebViewWarmup.createWebView(activity));
        // Only the first outcome, false, reaches the waiting callback; the later true sets ready,
        // and the last false leaves it set.
        WebViewWarmup.notifyReady(false);
        WebViewWarmup.notifyReady(true);
        WebViewWarmup.notifyReady(false);
        // A callback added after the success gets true, hence [false, true].
        WebViewWarmup.whenReady(activity, outcomes::add);
        assertEquals(List.of(false, true), outcomes);
        assertTrue(WebViewWarmup.ready);
        assertNotNull(WebViewWarmup.createWebView(activity));
    }
}
