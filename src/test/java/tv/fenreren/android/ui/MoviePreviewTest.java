package tv.fenreren.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import tv.fenreren.android.R;

/** J31: the trailer screen plays its trailers in turn, reloads when stuck and falls back when the page fails. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class MoviePreviewTest {
    @Before
    public void resetWarmup() {
        WebViewWarmup.warmupRequested.set(false);
        WebViewWarmup.initStarted = false;
        WebViewWarmup.ready = false;
        WebViewWarmup.pendingCallbacks.clear();
    }

    @Test
    public void trailersInTurnStuckReloadAndFallback() {
        // One id in the list is not a video id (a harmless mistake): it is left out.
        Intent intent = new Intent().putExtra("title", "Copper Skies")
                .putExtra("trailers", new String[] {"aaaaaaaaaaa", "<b>bad</b>", "bbbbbbbbbbb", "ccccccccccc"});
        MoviePreviewActivity activity = Robolectric.buildActivity(MoviePreviewActivity.class, intent).setup().get();
        assertEquals(3, activity.trailers.size());
        for (int i = 0; i < 100 && activity.webView == null; i++) idle(Duration.ofMillis(100));
        assertNotNull("the WebView comes once start-up answered", activity.webView);
        assertTrue(page(activity).contains("videoId:'aaaaaaaaaaa'"));
        assertEquals(activity.getString(R.string.preview_loading), activity.statusView.getText().toString());
        // The page reports playing, then the end: the loading text goes, the next trailer follows.
        PreviewBridge bridge = (PreviewBridge) shadow(activity).getJavascriptInterface("PreviewBridge");
        bridge.event(1, "playing");
        idle(Duration.ofMillis(100));
        assertEquals(View.GONE, activity.statusView.getVisibility());
        bridge.event(0, "ended");
        idle(Duration.ofMillis(100));
        assertTrue(page(activity).contains("videoId:'bbbbbbbbbbb'"));
        // "Next trailer" moves on and wraps round after the last one.
        LinearLayout controls = activity.controls;
        controls.getChildAt(2).performClick();
        idle(Duration.ofMillis(100));
        assertTrue(page(activity).contains("videoId:'ccccccccccc'"));
        controls.getChildAt(2).performClick();
        idle(Duration.ofMillis(100));
        assertEquals(0, activity.trailerIndex);
        // Still "loading" after 20 s: the same trailer is loaded again under a new request.
        int request = activity.requestId;
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(request + 1, activity.requestId);
        assertTrue(page(activity).contains("videoId:'aaaaaaaaaaa'"));
        // The page reports an error: the WebView goes and the screen says the preview failed.
        bridge.event(2, "150");
        idle(Duration.ofMillis(100));
        assertNull(activity.webView);
        assertEquals(activity.getString(R.string.preview_unavailable), activity.statusView.getText().toString());
        // Replay makes a new WebView and starts over.
        controls.getChildAt(3).performClick();
        idle(Duration.ofMillis(100));
        assertNotNull(activity.webView);
        assertTrue(page(activity).contains("videoId:'aaaaaaaaaaa'"));
        // A renderer crash counts and falls back as well.
        activity.webView.getWebViewClient().onRenderProcessGone(activity.webView, null);
        assertEquals(1, activity.renderCrashCount);
        assertNull(activity.webView);
        controls.getChildAt(0).performClick();
        idle(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noTrailersSaysUnavailable() {
        MoviePreviewActivity activity = Robolectric.buildActivity(MoviePreviewActivity.class,
                new Intent().putExtra("title", "Harbour Lights")).setup().get();
        idle(Duration.ofMillis(100));
        assertNull(activity.webView);
        assertEquals(activity.getString(R.string.player_webview_unavailable), activity.statusView.getText().toString());
    }

    static ShadowWebView shadow(MoviePreviewActivity activity) {
        return Shadows.shadowOf(activity.webView);
    }

    static String page(MoviePreviewActivity activity) {
        return shadow(activity).getLastLoadDataWithBaseURL().data;
    }

    static void idle(Duration time) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(time);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
