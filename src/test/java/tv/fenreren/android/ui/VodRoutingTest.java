package tv.fenreren.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static tv.fenreren.android.ui.VodPlayerTest.await;
import static tv.fenreren.android.ui.VodPlayerTest.idle;
import static tv.fenreren.android.ui.VodPlayerTest.playFromDetails;

import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.proxy.PlaybackController;
import app.proxy.ProxyCatalogue;
import app.proxy.ProxyUtils;
import app.proxy.UpstreamProxy;
import app.proxy.VodSession;
import drataren.TaskRunner;
import server.StubServers;
import tv.fenreren.android.MainActivity;

/**
 * J18: the web player's routing. Failed responses reach the route controller through the pane's
 * WebViewClient: the vidsrc-family page moves to a fresh sticky-session route (the WebView reloads
 * through a new loopback engine), 429 backs off for the Retry-After the response names; a page of
 * another host rotates through the catalogue's proxies, and a stalled route cools down 5 minutes; a
 * changed proxy mode starts the player over on a fresh route.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class VodRoutingTest {
    static final Path DATA = Paths.get("target/stub-data");
    static final String P1 = "proxy-1.relay-host.example:3128";
    static final String P2 = "proxy-2.relay-host.example:3128";

    @Before
    public void catalogue() throws Exception {
        StubServers.ensureRunning();
        Files.createDirectories(DATA.resolve("relay-host.example"));
        Files.write(DATA.resolve("relay-host.example/proxy.json"), ("{\"proxies\":[\"" + P1 + "\",\"" + P2 + "\"],"
                + "\"live-tv\":true,\"vod-movie\":true,\"vod-series\":true}").getBytes(StandardCharsets.UTF_8));
        new app.bootstrap.BootstrapTask(RuntimeEnvironment.getApplication(), 1).run();
        app.proxy.ProxyAttestor.executor.submit(() -> { }).get();
        ProxyCatalogue.executor.submit(() -> { }).get();
        new TaskRunner(9).run();
        ProxyUtils.mode = 0;
        PlaybackController.instances.clear();
        VodSession.cooldowns.clear();
        synchronized (ProxyCatalogue.class) {
            ProxyCatalogue.cooldowns.clear();
        }
    }

    @Test
    public void pageFailuresMoveToAFreshStickyRouteAndRateLimitsBackOff() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        VodPlayerPane pane = playFromDetails(screen, activity, "The Lighthouse Keeper's Daughter");
        await(() -> !pane.loading);
        idle(500);
        PlaybackController controller = pane.engine;
        String page = "https://vidsrc.ir/embed/movie/tt0000001";
        assertEquals(page, controller.currentUrl);
        assertFalse(controller.routeState.isProxied());
        WebView web = pane.webView;
        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        int firstPort = controller.engine.serverSocket.getLocalPort();

        // A failed favicon is no media request of the page: the route stays.
        client.onReceivedHttpError(web, request("https://vidsrc.ir/favicon.ico"), response(404, null));
        idle(100);
        assertFalse(controller.routeState.isProxied());
        // The page itself answers 503: the vidsrc page takes the sticky-session proxy with a new
        // session, and the WebView reloads through a new engine pointed at it.
        client.onReceivedHttpError(web, request(page), response(503, null));
        String first = stickySession(controller);
        await(() -> !pane.loading && controller.engine != null && !controller.restarting && page.equals(Shadows.shadowOf(web).getLastLoadedUrl()));
        int port = controller.engine.serverSocket.getLocalPort();
        assertNotEquals(firstPort, port);
        assertEquals("[[*, http://127.0.0.1:" + port + "]]", proxyRules());
        // The engine's traffic now goes through the sticky proxy under that session.
        assertEquals("HTTP/1.1 200 Connection established", connect(port, "media-one.example:443"));
        assertTrue(stickyLog().contains("PROXY_USERNAME-session-" + first + " CONNECT media-one.example:443"));
        // A request that got no answer at all moves it on to another session.
        client.onReceivedError(web, request(page), null);
        String second = stickySession(controller);
        assertNotEquals(first, second);
        await(() -> !controller.restarting);

        // 429 with Retry-After: 30 backs off 30 s and says so; failures meanwhile keep the route.
        client.onReceivedHttpError(web, request("https://vidsrc.ir/embed/movie/tt0000001"), response(429, "30"));
        idle(100);
        long wait = controller.retryDeadline - SystemClock.elapsedRealtime();
        assertTrue(String.valueOf(wait), wait > 29000L && wait <= 30000L);
        assertEquals("The media provider is receiving too many requests. Please wait before trying again.",
                ((android.widget.TextView) pane.errorPanel.getChildAt(0)).getText().toString());
        client.onReceivedHttpError(web, request(page), response(503, null));
        idle(100);
        assertEquals(second, controller.routeState.currentProxy.sessionId);
        // Once the wait is over, the next failure moves the route again.
        idle(30000);
        client.onReceivedHttpError(web, request(page), response(503, null));
        String third = stickySession(controller);
        assertNotEquals(second, third);
        await(() -> !controller.restarting);
        // The fourth sticky session is the last; a new load by the user (reset) starts the count over.
        client.onReceivedHttpError(web, request(page), response(503, null));
        String fourth = stickySession(controller);
        await(() -> !controller.restarting);
        assertFalse(controller.tryRecover("vidsrc.ir", false));
        controller.reset();
        assertTrue(controller.tryRecover("vidsrc.ir", false));
        assertNotEquals(fourth, stickySession(controller));
        await(() -> !controller.restarting);
        // The user turns the proxy off in the settings: the player starts over on a fresh, direct route.
        VodSession before = controller.routeState;
        tv.fenreren.android.proxy.ProxySettingsActivity settings = Robolectric.buildActivity(tv.fenreren.android.proxy.ProxySettingsActivity.class).setup().get();
        ((android.widget.RadioButton) settings.findViewById(3102)).performClick();
        idle(100);
        assertTrue(before.closed);
        assertNotEquals(before, controller.routeState);
        assertEquals("proxy_setting_changed", controller.recoveryReason);
        await(() -> !pane.loading && !controller.restarting && page.equals(Shadows.shadowOf(web).getLastLoadedUrl()));
        assertFalse(controller.routeState.isProxied());
        ProxyUtils.mode = 0;
        pane.backButton.performClick();
        idle(300);
    }

    @Test
    public void otherPagesRotateThroughTheCatalogueAndStalledRoutesCoolDown() throws Exception {
        PlaybackController controller = new PlaybackController(new WebView(RuntimeEnvironment.getApplication()), "vod-movie");
        String page = "https://media-one.example/embed/1";
        controller.load(page, Collections.emptyMap());
        idle(100);
        assertFalse(controller.routeState.dedicatedMode);
        // A failed playlist of the page: the first catalogue route is taken, and the page reloads.
        controller.onRequestFailed(502, 0L, "https://media-one.example/hls/1/master.m3u8");
        UpstreamProxy first = controller.routeState.currentProxy;
        assertTrue(controller.routeState.isProxied());
        idle(100);
        assertFalse(controller.restarting);
        // The page stalls on it: that route cools down for 5 minutes and the other one is taken.
        new UrlResultConsumer(controller, 0).accept(page);
        UpstreamProxy second = controller.routeState.currentProxy;
        assertNotEquals(ProxyCatalogue.keyOf(first), ProxyCatalogue.keyOf(second));
        long until = VodSession.cooldowns.get(ProxyCatalogue.keyOf(first));
        assertEquals(300000L, until - SystemClock.elapsedRealtime());
        idle(100);
        // Both routes failed in this session: no third one, the route is kept.
        controller.onRequestFailed(503, 0L, page);
        idle(100);
        assertEquals(ProxyCatalogue.keyOf(second), ProxyCatalogue.keyOf(controller.routeState.currentProxy));
        // A new session within the 5 minutes passes the cooled-down route over; after them it is offered again.
        assertFalse(offered(new VodSession("vod-movie")).contains(ProxyCatalogue.keyOf(first)));
        idle(300000);
        // The catalogue's 60 s cooldown (markFailed) counts on the wall clock, which idle() leaves: over too.
        synchronized (ProxyCatalogue.class) {
            ProxyCatalogue.cooldowns.clear();
        }
        assertTrue(offered(new VodSession("vod-movie")).contains(ProxyCatalogue.keyOf(first)));
        controller.released = true;
        controller.engine.stop();
    }

    /**
     * Issue 22: with "Always use the proxy" chosen, a title's playback starts on a catalogue route (the
     * media host's CONNECT is in that proxy's log); "Off" starts it over on a direct route.
     */
    @Test
    @Config(shadows = SurfaceHost.class)
    public void alwaysStartsPlaybackThroughTheProxyAndOffDirect() throws Exception {
        VodNativeTest.writeStreamAndCodec();
        for (String proxy : new String[] {P1, P2}) Files.deleteIfExists(DATA.resolve(proxy.replace(":3128", "/requests.log")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tv.fenreren.android.proxy.ProxySettingsActivity settings = Robolectric.buildActivity(tv.fenreren.android.proxy.ProxySettingsActivity.class).setup().get();
        ((android.widget.RadioButton) settings.findViewById(3101)).performClick();
        VodPlayerPane pane = playFromDetails(activity.getWindow().getDecorView(), activity, "Copper Skies");
        await(() -> pane.playerView != null && proxyLogs().contains("CONNECT media-one.example:443"));
        assertTrue(pane.engine.routeState.isProxied());
        ((android.widget.RadioButton) settings.findViewById(3102)).performClick();
        idle(100);
        assertFalse(pane.engine.routeState.isProxied());
        ProxyUtils.mode = 0;
        pane.backButton.performClick();
        idle(300);
    }

    /**
     * Issue 31: with "Always", a stream whose proxy is down goes on to the catalogue's other route and
     * plays there; a new session within the catalogue's cooldown passes the failed route over.
     */
    @Test
    @Config(shadows = SurfaceHost.class)
    public void aStreamWhoseProxyIsDownGoesOnToTheNextRoute() throws Exception {
        VodNativeTest.writeStreamAndCodec();
        for (String proxy : new String[] {P1, P2}) Files.deleteIfExists(DATA.resolve(proxy.replace(":3128", "/requests.log")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSharedPreferences("vod_display_v1", 0).edit().putInt("maximum_resolution", 720).apply();
        ProxyUtils.mode = 1;
        VodPlayerPane pane = playFromDetails(activity.getWindow().getDecorView(), activity, "Copper Skies");
        String down = ProxyCatalogue.keyOf(pane.engine.routeState.currentProxy), up = down.equals(P1) ? P2 : P1;
        Path marker = Files.createDirectories(DATA.resolve(down.replace(":3128", ""))).resolve("down");
        Files.write(marker, new byte[0]);
        try {
            await(() -> pane.playerView != null && pane.playerView.frameRendered && proxyLogs().contains("CONNECT media-one.example:443"));
            assertEquals(up, ProxyCatalogue.keyOf(pane.engine.routeState.currentProxy));
            ProxyUtils.mode = 2;
            assertFalse(offered(new VodSession("vod-movie")).contains(down));
        } finally {
            Files.delete(marker);
            ProxyUtils.mode = 0;
            pane.backButton.performClick();
            idle(300);
        }
    }

    static String proxyLogs() {
        StringBuilder all = new StringBuilder();
        for (String proxy : new String[] {P1, P2}) {
            try {
                all.append(new String(Files.readAllBytes(DATA.resolve(proxy.replace(":3128", "/requests.log"))), StandardCharsets.UTF_8));
            } catch (java.io.IOException absent) {
            }
        }
        return all.toString();
    }

    /** The routes a new session offers in turn (the catalogue has two). */
    static List<String> offered(VodSession session) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            UpstreamProxy route = session.nextProxy();
            if (route != null) keys.add(ProxyCatalogue.keyOf(route));
        }
        return keys;
    }

    static String stickySession(PlaybackController controller) {
        idle(100);
        assertTrue(controller.routeState.isDedicatedRoute());
        return controller.routeState.currentProxy.sessionId;
    }

    static String proxyRules() throws Exception {
        Object proxies = androidx.webkit.internal.WebViewGlueCommunicator.getFactory().getProxyController();
        return java.util.Arrays.deepToString((String[][]) VodPlayerTest.field(proxies.getClass(), "proxyRules").get(proxies));
    }

    /** Opens a tunnel through the loopback engine on port and returns its status line. */
    static String connect(int port, String authority) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != -1 && c != '\r'; ) line.append((char) c);
            return line.toString();
        }
    }

    static String stickyLog() throws Exception {
        Path log = DATA.resolve("sticky.relay-host.example/requests.log");
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    static WebResourceResponse response(int status, String retryAfter) {
        Map<String, String> headers = retryAfter == null ? Collections.emptyMap() : Collections.singletonMap("Retry-After", retryAfter);
        return new WebResourceResponse("text/html", "utf-8", status, "Error", headers, null);
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
