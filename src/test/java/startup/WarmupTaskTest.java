package startup;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import tv.fenreren.android.ui.WebViewWarmup;

/** J2: the warm-up starts the WebView and reports it ready well before the 15 s fallback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WarmupTaskTest {
    @Test
    public void startUpReportsReady() throws Exception {
        // All three flags are reset, so the warm-up runs again even if an earlier test in this JVM
        // started it.
        WebViewWarmup.warmupRequested.set(false);
        WebViewWarmup.initStarted = false;
        WebViewWarmup.ready = false;
        WebViewWarmup.startWarmup(RuntimeEnvironment.getApplication());
        // At most 100 × 50 ms = 5 s, well under the 15 s fallback.
        for (int i = 0; i < 100 && !WebViewWarmup.initStarted; i++) {
            Thread.sleep(50);
            // The warm-up posts to the main looper, which only runs when idled.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(WebViewWarmup.initStarted);
        assertTrue(WebViewWarmup.ready);
    }
}
