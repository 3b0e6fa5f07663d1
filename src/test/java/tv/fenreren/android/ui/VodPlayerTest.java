package tv.fenreren.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.control.Screen;
import app.playback.WatchHistory;
import media.MediaItem;
import server.StubServers;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.R;

/**
 * The web player pane opened from a film's details (J16, J17, J18, J19, J22, J23, J33), and the embed
 * diagnostics bridge (J20). Robolectric's WebView loads no page: the test plays the page's part by
 * posting to the channels the app added, as the page scripts would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class VodPlayerTest {
    /** What the app posted back to the page. */
    static final class Page extends JavaScriptReplyProxy {
        final List<String> received = new ArrayList<>();

        @Override
        public void postMessage(String message) {
            received.add(message);
        }

        @Override
        public void postMessage(byte[] arrayBuffer) {
            received.add(new String(arrayBuffer));
        }
    }

    /**
     * The watch history keeps its entries in statics shared by the sandbox's tests: they go again,
     * as do the open players' route controllers (once the history's pending load and writes are done).
     */
    @org.junit.After
    public void forgetHistory() throws Exception {
        WatchHistory.executor.submit(() -> { }).get();
        synchronized (WatchHistory.lock) {
            WatchHistory.recent = null;
            WatchHistory.byProgressKey = null;
            WatchHistory.byItemKey = null;
            WatchHistory.loaded = false;
        }
        // Panes a test leaves open must not start over when a later test changes the proxy mode.
        app.proxy.PlaybackController.instances.clear();
    }

    @Test
    public void playFromDetailsResolvesAndServesThePageChannels() throws Exception {
        StubServers.ensureRunning();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A stored maximum of 720p caps the resolve (J23).
        activity.getSharedPreferences("vod_display_v1", 0).edit().putInt("maximum_resolution", 720).putBoolean("fill", false).apply();
        View screen = activity.getWindow().getDecorView();
        await(() -> WebViewWarmup.ready && find(screen, "The Lighthouse Keeper's Daughter") != null);
        MediaItem film = ((MovieCardView) find(screen, "The Lighthouse Keeper's Daughter")).currentItem;
        find(screen, "The Lighthouse Keeper's Daughter").performClick();
        await(() -> screen.findViewWithTag("details-play") != null);
        screen.findViewWithTag("details-play").performClick();
        assertEquals(Screen.PLAYER, activity.currentPage);
        VodPlayerPane pane = (VodPlayerPane) activity.playerPane;
        assertEquals(720, pane.maxResolution);
        WebView web = pane.webView;
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // J22: the page scripts are added at document start, the autostart one only for its player origin.
        List<String> scripts = scripts(web, "*");
        assertTrue(scripts.stream().anyMatch(s -> s.contains("window.__fenrerenControls={")));
        assertTrue(scripts.stream().anyMatch(s -> s.contains("__fenrerenOptions")));
        assertTrue(scripts.stream().anyMatch(s -> s.contains("__fenrerenAudioDefaults")));
        assertTrue(scripts.stream().anyMatch(s -> s.contains("__fenrerenSubtitleRecovery")));
        assertTrue(scripts.stream().anyMatch(s -> s.startsWith("window.__fenrerenTrackedEpisode=false;")));
        assertTrue(scripts(web, "https://cloudorchestranova.com").get(0).contains("__fenrerenAutostart"));

        // J17: the entry resolves at the content service into its embed page (the direct path: VodNativeTest).
        await(() -> !pane.loading);
        assertTrue(pane.streamUrl, pane.streamUrl.matches("[A-Za-z0-9_-]{40,80}"));
        assertEquals(Arrays.asList(1080), new ArrayList<>(pane.resolutions));   // the direct alternative (harbor)
        assertEquals(5400_000L, pane.sourceDuration);
        // The embed page goes to PlaybackController.load and into the WebView, no native player (J17);
        // the WebView's proxy override points at the local engine (J18).
        idle(500);
        assertNull(pane.playerView);
        assertEquals("https://vidsrc.ir/embed/movie/tt0000001", pane.engine.currentUrl);
        assertEquals("https://vidsrc.ir/embed/movie/tt0000001", Shadows.shadowOf(web).getLastLoadedUrl());
        Object proxies = androidx.webkit.internal.WebViewGlueCommunicator.getFactory().getProxyController();
        assertEquals("[[*, http://127.0.0.1:" + pane.engine.engine.serverSocket.getLocalPort() + "]]",
                Arrays.deepToString((String[][]) field(proxies.getClass(), "proxyRules").get(proxies)));

        // J33: the page reports its position; a clip under a minute and a broken message are not saved.
        Page progressPage = new Page();
        post(web, "FenreRenProgress", "{\"position_ms\":65000,\"duration_ms\":600000}", progressPage);
        post(web, "FenreRenProgress", "{\"position_ms\":2000,\"duration_ms\":30000}", progressPage);
        post(web, "FenreRenProgress", "{\"position_ms\":", progressPage);
        assertEquals(65000L, new WatchHistory(activity).findByItem(film).position);

        // J19: the options page announces itself, then reports two audio languages: the audio button shows.
        Page options = new Page();
        post(web, "FenreRenOptions", "{\"kind\":\"ready\",\"token\":\"abc123\"}", options);
        post(web, "FenreRenOptions", "{\"kind\":\"state\",\"token\":\"abc123\",\"mode\":\"audio\",\"open\":false,"
                + "\"items\":[{\"id\":\"c1\",\"label\":\"English\"},{\"id\":\"c2\",\"label\":\"Deutsch\"}],\"languages\":[],\"alternateLanguages\":2}", options);
        assertTrue(pane.audioEnabled);
        assertEquals(View.VISIBLE, pane.audioButton.getVisibility());
        // The subtitles button opens the dialog and asks the page for its list; a state of an old token is ignored.
        pane.subtitlesButton.performClick();
        assertEquals("{\"token\":\"abc123\",\"action\":\"open\",\"mode\":\"subtitles\"}", options.received.get(0));
        post(web, "FenreRenOptions", "{\"kind\":\"state\",\"token\":\"old1\",\"mode\":\"subtitles\",\"open\":true,"
                + "\"items\":[{\"id\":\"c9\",\"label\":\"Stale\"}],\"languages\":[]}", options);
        assertEquals(0, pane.optionsBridge.adapter.getCount());
        post(web, "FenreRenOptions", "{\"kind\":\"state\",\"token\":\"abc123\",\"mode\":\"subtitles\",\"open\":true,"
                + "\"items\":[{\"id\":\"c0\",\"off\":true,\"label\":\"\"},{\"id\":\"c1\",\"label\":\"English CC\",\"selected\":true}],\"languages\":[]}", options);
        assertEquals(Arrays.asList(activity.getString(R.string.tv_subtitle_off), "\u2713  English CC"),
                Arrays.asList(pane.optionsBridge.adapter.getItem(0), pane.optionsBridge.adapter.getItem(1)));
        pane.optionsBridge.listView.performItemClick(null, 1, 1);
        assertEquals("{\"token\":\"abc123\",\"action\":\"choose\",\"mode\":\"subtitles\",\"id\":\"c1\"}", options.received.get(1));
        pane.optionsBridge.dialog.dismiss();
        idle(100);

        // J23: the size button switches fit to fill, stores it and tells the page.
        pane.sizeButton.performClick();
        assertTrue(activity.getSharedPreferences("vod_display_v1", 0).getBoolean("fill", false));
        assertEquals(activity.getString(R.string.vod_size_fill), pane.sizeButton.getText().toString());
        // J16: the seek buttons move the page's video; the back button closes the pane after the
        // progress flush and returns to the details.
        pane.rewindButton.performClick();
        assertTrue(Shadows.shadowOf(web).getLastEvaluatedJavascript().contains("v.currentTime+(-15)"));
        pane.backButton.performClick();
        idle(300);
        assertEquals("{\"flush\":true}", progressPage.received.get(0));
        assertTrue(pane.closed);
        assertNull(activity.playerPane);
        assertEquals(Screen.DETAILS, activity.currentPage);
    }

    /** J16/J19 (issue 26): the remote's keys reach the open pane first: CC opens the track dialog, BACK in fullscreen leaves fullscreen. */
    @Test
    public void remoteKeysAndBackGoToThePane() throws Exception {
        StubServers.ensureRunning();
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("app_language_v1", 0).edit().putString("selected", "en").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VodPlayerPane pane = playFromDetails(activity.getWindow().getDecorView(), activity, "A Recipe for Rain");
        await(() -> !pane.loading);
        press(activity, android.view.KeyEvent.KEYCODE_CAPTIONS);
        assertTrue(pane.optionsBridge.dialog.isShowing());
        pane.optionsBridge.dialog.dismiss();
        press(activity, android.view.KeyEvent.KEYCODE_MENU);
        assertTrue(pane.fullscreen);
        press(activity, android.view.KeyEvent.KEYCODE_BACK);
        assertFalse(pane.fullscreen);
        assertEquals(pane, activity.playerPane);
        press(activity, android.view.KeyEvent.KEYCODE_BACK);
        idle(300);
        assertNull(activity.playerPane);
        assertEquals(Screen.DETAILS, activity.currentPage);
    }

    /** J16 (issue 26): an episode offers the next one of the season list, which "Next episode" plays; the last offers none. */
    @Test
    public void nextEpisodePlaysTheFollowingEpisode() throws Exception {
        StubServers.ensureRunning();
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("app_language_v1", 0).edit().putString("selected", "en").commit();
        org.robolectric.android.controller.ActivityController<MainActivity> screenController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screenController.get();
        View screen = activity.getWindow().getDecorView();
        await(() -> WebViewWarmup.ready && find(screen, "Harbour Lights") != null);
        find(screen, "Harbour Lights").performClick();
        await(() -> screen.findViewWithTag("episode:2:3") != null);
        screen.findViewWithTag("episode:1:1").performClick();
        VodPlayerPane first = (VodPlayerPane) activity.playerPane;
        first.findViewWithTag("next-episode").performClick();
        await(() -> activity.playerPane != first);
        VodPlayerPane second = (VodPlayerPane) activity.playerPane;
        assertTrue(first.closed);
        assertEquals(2, second.variant);
        await(() -> !second.loading);
        assertEquals("https://vidsrc.ir/embed/tv/tt0000006/1/2", second.engine.currentUrl);
        second.backButton.performClick();
        idle(300);
        screen.findViewWithTag("episode:2:3").performClick();
        VodPlayerPane last = (VodPlayerPane) activity.playerPane;
        assertNull(last.findViewWithTag("next-episode"));
        // Closing the screen with the pane open closes the pane and destroys its WebView.
        screenController.pause().stop().destroy();
        idle(100);
        assertTrue(last.closed && last.engine.released);
        assertTrue(Shadows.shadowOf(last.webView).wasDestroyCalled());
    }

    /** The remote's key down and up, as the window hands them to the activity. */
    static void press(android.app.Activity activity, int code) {
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        idle(100);
    }

    @Test
    public void resolveFailureShowsTheError() throws Exception {
        StubServers.ensureRunning();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        await(() -> WebViewWarmup.ready && find(screen, "Night Train to Velda") != null);
        find(screen, "Night Train to Velda").performClick();
        await(() -> screen.findViewWithTag("details-play") != null);
        // Both content hosts answer 503 while the entry is resolved (J17's error path).
        java.nio.file.Path primary = java.nio.file.Paths.get("target/stub-data/content-service.example/down");
        java.nio.file.Path mirror = java.nio.file.Paths.get("target/stub-data/content-mirror.example/down");
        java.nio.file.Files.createDirectories(primary.getParent());
        java.nio.file.Files.createDirectories(mirror.getParent());
        java.nio.file.Files.write(primary, new byte[0]);
        java.nio.file.Files.write(mirror, new byte[0]);
        try {
            screen.findViewWithTag("details-play").performClick();
            VodPlayerPane pane = (VodPlayerPane) activity.playerPane;
            await(() -> !pane.loading);
        } finally {
            java.nio.file.Files.delete(primary);
            java.nio.file.Files.delete(mirror);
        }
        VodPlayerPane pane = (VodPlayerPane) activity.playerPane;
        assertEquals("", pane.streamUrl);
        assertEquals("Playback is temporarily unavailable. Go back to choose another source or audio language.",
                ((android.widget.TextView) pane.errorPanel.getChildAt(0)).getText().toString());
    }

    @Test
    public void embedDiagnosticsChannelsAndRateLimit() throws Exception {
        StubServers.ensureRunning();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        VodPlayerPane pane = playFromDetails(screen, activity, "The Lighthouse Keeper's Daughter");
        await(() -> !pane.loading);
        WebView web = pane.webView;
        PlayerDiagnosticsBridge bridge = pane.playbackTracker;
        // A page load starts under the bridge (as LoadUrlTask does): its channels and scripts come,
        // the player-origin ones only for the frame's origin and the two player hosts.
        bridge.onLoadStarted("https://stellarconductornexus.com/embed/movie/tt0000002");
        int generation = bridge.generation;
        List<String> origin = scripts(web, "https://stellarconductornexus.com");
        assertEquals(3, origin.size());
        assertTrue(origin.stream().anyMatch(s -> s.contains("window.__fenreRenPreferSoftware=false;")
                && s.startsWith("window.__fenreRenDocumentGeneration=" + generation + ";")));
        assertTrue(scripts(web, "*").stream().anyMatch(s -> s.contains("__fenrerenDiagnostics")));
        // Page events of this document count; one of an older document is dropped.
        Page page = new Page();
        post(web, "FenreRenNetwork", "{\"kind\":\"media_playing\",\"document_generation\":" + (generation - 1) + "}", page);
        assertFalse(bridge.playing);
        post(web, "FenreRenNetwork", "{\"kind\":\"media_playing\",\"document_generation\":" + generation + "}", page);
        assertTrue(bridge.playing);
        // A native-decode request with a malformed token is refused, and told so (J21).
        post(web, "FenreRenDiagnostics", "{\"kind\":\"native_decode_request\",\"token\":\"not valid!\",\"reason\":\"verified_source\","
                + "\"url\":\"https://media-one.example/hls/tt0000002/720/master.m3u8\",\"document_generation\":" + generation + "}", page);
        assertEquals("{\"kind\":\"native_decode_reply\",\"token\":\"not valid!\",\"accepted\":false}", page.received.get(0));
        // The player API answers 429: the pane backs off and says so.
        post(web, "FenreRenNetwork", "{\"kind\":\"http_error\",\"code\":429,\"stage\":\"stream_api\",\"host\":\"api.example\","
                + "\"document_generation\":" + generation + "}", page);
        idle(100);
        assertEquals("The media provider is receiving too many requests. Please wait before trying again.",
                ((android.widget.TextView) pane.errorPanel.getChildAt(0)).getText().toString());
        // The next load starts a new document generation and adds the scripts again for it.
        bridge.onLoadStarted("https://stellarconductornexus.com/embed/movie/tt0000002");
        assertEquals(generation + 1, bridge.generation);
        assertTrue(scripts(web, "https://stellarconductornexus.com").get(0).startsWith("window.__fenreRenDocumentGeneration=" + (generation + 1) + ";"));
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp-port")
    public void phoneSwipesSetBrightnessAndVolume() throws Exception {
        StubServers.ensureRunning();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        VodPlayerPane pane = playFromDetails(screen, activity, "The Lighthouse Keeper's Daughter");
        await(() -> !pane.loading && pane.getWidth() > 0);
        android.media.AudioManager audio = (android.media.AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 2, 0);
        // Outside fullscreen a swipe is the page's own.
        swipe(pane, 0.85f, 0.6f, 0.3f);
        assertNull(pane.gestureHandler.hudView);
        for (View v : pane.topBar.getTouchables()) {
            if (activity.getString(R.string.l10n_fullscreen).equals(v.getContentDescription())) v.performClick();
        }
        assertTrue(pane.fullscreen);
        // Right side up: brighter; left side up: louder; the middle band is left to the page.
        swipe(pane, 0.85f, 0.6f, 0.3f);
        String brightness = pane.gestureHandler.hudText.getText().toString();
        assertTrue(brightness, brightness.matches("Brightness \\d+%"));
        assertTrue(activity.getWindow().getAttributes().screenBrightness > 0.5f);
        swipe(pane, 0.15f, 0.6f, 0.3f);
        String volume = pane.gestureHandler.hudText.getText().toString();
        assertTrue(volume, volume.matches("Volume \\d+%"));
        assertTrue(audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) > 2);
        swipe(pane, 0.5f, 0.6f, 0.3f);
        assertEquals(volume, pane.gestureHandler.hudText.getText().toString());
    }

    /** A one-finger vertical swipe at x (share of the width) from y0 to y1 (shares of the height). */
    static void swipe(View view, float x, float y0, float y1) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float rawX = at[0] + view.getWidth() * x;
        long t = android.os.SystemClock.uptimeMillis();
        float[] ys = {y0, (y0 + y1) / 2, y1};
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE};
        for (int i = 0; i < 4; i++) {
            android.view.MotionEvent.PointerProperties finger = new android.view.MotionEvent.PointerProperties();
            finger.toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
            android.view.MotionEvent.PointerCoords point = new android.view.MotionEvent.PointerCoords();
            point.x = rawX;
            point.y = at[1] + view.getHeight() * ys[Math.min(i, 2)];
            android.view.MotionEvent event = android.view.MotionEvent.obtain(t, t + i * 16, i < 3 ? actions[i] : android.view.MotionEvent.ACTION_UP,
                    1, new android.view.MotionEvent.PointerProperties[] {finger}, new android.view.MotionEvent.PointerCoords[] {point}, 0, 0, 1f, 1f, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(50);
    }

    static List<String> scripts(WebView view, String rule) throws Exception {
        Map<WebView, List<Object>> all = (Map<WebView, List<Object>>) field(WebViewCompat.class, "SCRIPTS").get(null);
        List<String> found = new ArrayList<>();
        for (Object entry : all.get(view)) {
            if (((Set<String>) field(entry.getClass(), "allowedOriginRules").get(entry)).contains(rule)) {
                found.add((String) field(entry.getClass(), "script").get(entry));
            }
        }
        return found;
    }

    /** Posts a message as the page would through the JavaScript object the app added as name. */
    static void post(WebView view, String name, String message, JavaScriptReplyProxy reply) throws Exception {
        Map<WebView, Map<String, Object>> all = (Map<WebView, Map<String, Object>>) field(WebViewCompat.class, "LISTENERS").get(null);
        Object entry = all.get(view).get(name);
        assertNotNull(name + " is not added", entry);
        ((WebViewCompat.WebMessageListener) field(entry.getClass(), "listener").get(entry))
                .onPostMessage(view, new WebMessageCompat(message), Uri.parse("https://vidsrc.ir"), true, reply);
        idle(50);
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    interface Condition {
        boolean holds();
    }

    /** Opens the title from its home rail card and presses Play on its details, as a user does. */
    static VodPlayerPane playFromDetails(View screen, MainActivity activity, String title) throws InterruptedException {
        await(() -> WebViewWarmup.ready && find(screen, title) != null);
        find(screen, title).performClick();
        await(() -> screen.findViewWithTag("details-play") != null);
        screen.findViewWithTag("details-play").performClick();
        return (VodPlayerPane) activity.playerPane;
    }

    static void await(Condition condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.holds()) return;
            Thread.sleep(50);
        }
        fail("condition not met");
    }

    static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static View find(View view, String text) {
        if (view instanceof MovieCardView && view.getVisibility() == View.VISIBLE
                && ((MovieCardView) view).currentItem != null && text.equals(((MovieCardView) view).currentItem.title)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
