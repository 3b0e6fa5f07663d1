package app.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bootstrap.BootstrapTask;
import app.control.ProxyRequests;
import drataren.TaskRunner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import server.StubServers;

/**
 * J69-J76 against the stand-ins: the catalogue (S9, relay-host.example/proxy.json, written here),
 * the attestation server (S10) and the upstream proxies (S11, proxy-N.relay-host.example over the
 * TLS routes of assets/vod_tls_proxies.json), whose requests.log shows what went through them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyRoutingTest {
    static final Path DATA = Paths.get("target/stub-data");
    static final String P1 = "proxy-1.relay-host.example:3128";
    static final String P2 = "proxy-2.relay-host.example:3128";
    Context app;

    @Before
    public void setUp() throws Exception {
        // Every test talks to these servers, so they have to be up before the catalogue is written
        // and fetched.
        StubServers.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        // Three proxies, of which only proxy-1 and proxy-2 have TLS routes. vod-fallback-v2 turns
        // vod-series off while vod-movie stays on. The tests below start from this baseline.
        writeCatalogue("{\"proxies\":[\"" + P1 + "\",\"" + P2 + "\",\"proxy-3.relay-host.example:3128\"],"
                + "\"live-tv\":true,\"vod-movie\":true,\"vod-series\":true,\"vod-fallback-v2\":{\"vod-movie\":true,\"vod-series\":false}}");
        // The start-up bootstrap (J71) is let finish first: it loads the routes and schedules the fetch.
        new BootstrapTask(app, 1).run();
        // Empty tasks are awaited on both executors, so the bootstrap's queued work is done before
        // the fetch is run by hand.
        ProxyAttestor.executor.submit(() -> { }).get();
        ProxyCatalogue.executor.submit(() -> { }).get();
        // Runs the catalogue fetch at once instead of waiting for its schedule.
        new TaskRunner(9).run();
        // Mode 0 is auto. Tests that switch to 1 (always) or 2 (off) rely on this reset.
        ProxyUtils.mode = 0;
        // Connections pooled by an earlier test would carry requests past the proxies.
        HttpFetch.client.connectionPool().evictAll();
        // Cleared under the class lock, so a proxy marked failed in one test is not still cooling
        // down in the next.
        synchronized (ProxyCatalogue.class) {
            ProxyCatalogue.cooldowns.clear();
        }
        // Removes any down markers an earlier test left for these hosts.
        for (String proxy : new String[] {"proxy-1", "proxy-2", "sticky"}) {
            Files.deleteIfExists(DATA.resolve(proxy + ".relay-host.example/down"));
        }
    }

    static void writeCatalogue(String json) throws IOException {
        // The directory is created first, because the first test may run on a clean tree.
        Files.createDirectories(DATA.resolve("relay-host.example"));
        Files.write(DATA.resolve("relay-host.example/proxy.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The lines the stand-in proxy of that name has logged so far. */
    static List<String> proxied(String name) throws IOException {
        // A proxy that has relayed nothing has no log yet. That reads as an empty list, so
        // before/after counts can still be compared.
        Path log = DATA.resolve(name + ".relay-host.example/requests.log");
        return Files.exists(log) ? Files.readAllLines(log) : new ArrayList<>();
    }

    @Test
    public void bootstrapLoadsRoutesFallbackListAndSchedules() throws Exception {
        // J71: routes and fallback list from the assets; the attestor's state is read once.
        assertEquals(2, VodSocketFactory.routes.size());
        // The route's TLS server name is the proxy host without its port.
        assertEquals("proxy-1.relay-host.example", VodSocketFactory.routes.get(P1).serverName);
        // The fallback list keeps asset order: proxy-1, then proxy-2.
        assertEquals(Arrays.asList(P1, P2), Arrays.asList(ProxyCatalogue.fallbackProxies.get(0).address(), ProxyCatalogue.fallbackProxies.get(1).address()));
        assertNotNull(ProxyAttestor.prefs);
        assertNotNull(ProxyEvidenceStore.instance);
    }

    @Test
    public void catalogueFetchPicksCoolsDownAndKeepsTheLastGoodList() throws Exception {
        // J69: three proxies, the VOD series policy overridden by vod-fallback-v2.
        assertEquals(3, ProxyCatalogue.liveProxies.size());
        assertTrue(ProxyCatalogue.supportsSource("vod-movie"));
        // vod-fallback-v2 wins over the top-level "vod-series": true.
        assertFalse(ProxyCatalogue.supportsSource("vod-series"));
        // Only proxies with a TLS route are selected, each with its credential.
        List<String> keys = new ArrayList<>();
        for (UpstreamProxy proxy : ProxyCatalogue.selectProxies()) {
            keys.add(ProxyCatalogue.keyOf(proxy) + " " + proxy.username);
        }
        // Sorted, because only the set of proxies is checked, not their order.
        Collections.sort(keys);
        assertEquals(Arrays.asList(P1 + " PROXY_USERNAME", P2 + " PROXY_USERNAME"), keys);
        // A failed proxy cools down and is passed over; the current key moves off it.
        ProxyCatalogue.markFailed(P1);
        // Of the two routed proxies, one is left once proxy-1 cools down.
        assertEquals(1, ProxyCatalogue.selectProxies().length);
        assertFalse(P1.equals(ProxyCatalogue.getCurrentKey()));
        // A confirmed endpoint is stored for the next start.
        ProxyCatalogue.confirmEndpoint(ProxyCatalogue.selectProxies()[0]);
        // The confirmed endpoint is stored as host:port.
        assertEquals(P2, ProxyCatalogue.prefs.getString("confirmed_endpoint", ""));
        // A policy written as a string is refused whole: the previous list and policies stay.
        writeCatalogue("{\"proxies\":[\"" + P1 + "\"],\"live-tv\":\"true\",\"vod-movie\":true,\"vod-series\":true}");
        new TaskRunner(9).run();
        // Three proxies and vod-series still off: nothing from the refused file was taken.
        assertEquals(3, ProxyCatalogue.liveProxies.size());
        assertFalse(ProxyCatalogue.supportsSource("vod-series"));
        // A bare array is a list with every category allowed.
        writeCatalogue("[\"" + P2 + "\"]");
        new TaskRunner(9).run();
        assertEquals(1, ProxyCatalogue.liveProxies.size());
        // A bare array carries no overrides, so vod-series is allowed again.
        assertTrue(ProxyCatalogue.supportsSource("vod-series"));
    }

    @Test
    public void attestationIsRefusedOnThisHostAndBacksOff() throws Exception {
        // J70: the renewal task runs; the host has no hardware-backed key store, so it defers a day
        // and the shared default credential (the code's 203.0.113.10, pointed at this machine) stays.
        ProxyAttestor.backoffUntil = 0L;
        ProxyAttestor.inProgress.set(true);
        new TaskRunner(8).run();
        assertFalse(ProxyAttestor.inProgress.get());
        long wait = ProxyAttestor.backoffUntil - System.currentTimeMillis();
        // 86 400 000 ms is one day. The lower bound leaves room for the time the run itself took.
        assertTrue(wait > 86_000_000L && wait <= 86_400_000L);
        assertEquals(ProxyAttestor.backoffUntil, ProxyAttestor.prefs.getLong("backoff", 0L));
        UpstreamProxy credential = ProxyAttestor.currentProxy();
        assertEquals("PROXY_USERNAME", credential.username);
        // STUB_IP can point the default credential at another machine; loopback otherwise.
        assertEquals(System.getenv().getOrDefault("STUB_IP", "127.0.0.1"), credential.host);
        // While backing off nothing is queued.
        ProxyAttestor.scheduleAttestation(true);
        assertFalse(ProxyAttestor.inProgress.get());

        // The server side of the gate: a chain without hardware attestation is refused with a reason
        // the renewal task treats as a refusal, and an unknown key is not enrolled.
        JSONObject challenge = ProxyAttestor.postJson("/v1/challenge", new JSONObject());
        Certificate leaf;
        // An ordinary TLS certificate serves as the leaf: a chain without hardware attestation.
        try (InputStream in = Files.newInputStream(Paths.get("target/tls/stubs.cer"))) {
            leaf = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        try {
            ProxyAttestor.postJson("/v1/enrol", ProxyAttestor.buildEnrolBody(new Certificate[] {leaf}, challenge.getString("challenge")));
            fail();
        } catch (ProxyFailureException e) {
            assertEquals("attestation_rejected", e.reason);
            // The renewal task recognises refusals by this pattern, so the reason has to keep
            // matching it.
            assertTrue(e.reason.matches(".*(?:rejected|revoked|too_low|unlocked).*"));
            // A refusal carries a one-day wait, the same length as the client backoff above.
            assertEquals(86_400_000L, e.durationMillis);
        }
        try {
            // The same challenge again is refused. A challenge is spent by one enrol attempt, even
            // a failed one.
            ProxyAttestor.postJson("/v1/enrol", ProxyAttestor.buildEnrolBody(new Certificate[] {leaf}, challenge.getString("challenge")));
            fail();
        } catch (ProxyFailureException e) {
            assertEquals("challenge_already_used", e.reason);
        }
        // A fresh challenge, so the refusal below can only come from the key never being enrolled.
        String fresh = ProxyAttestor.postJson("/v1/challenge", new JSONObject()).getString("challenge");
        try {
            ProxyAttestor.postJson("/v1/credential", new JSONObject().put("key_hash", "00".repeat(32)).put("challenge", fresh).put("signature", "AA=="));
            fail();
        } catch (ProxyFailureException e) {
            assertEquals("device_not_enrolled", e.reason);
        }
    }

    @Test
    public void fetchFollowsTheProxyModeAndFallsBackThroughTheProxy() throws Exception {
        // J73: "always" goes through a catalogue proxy at once; "off" never does.
        int before = proxied("proxy-1").size() + proxied("proxy-2").size();
        ProxyUtils.mode = 1;
        String body = HttpFetch.fetchString("https://relay-host.example/proxy.json", "live-tv", text -> { }, 8000L);
        assertTrue(body.contains(P1));
        // "Always" made exactly one proxied request.
        assertEquals(before + 1, proxied("proxy-1").size() + proxied("proxy-2").size());
        ProxyUtils.mode = 2;
        assertTrue(HttpFetch.fetchString("https://relay-host.example/proxy.json", "live-tv", text -> { }, 8000L).contains(P1));
        // Count unchanged: "off" went direct.
        assertEquals(before + 1, proxied("proxy-1").size() + proxied("proxy-2").size());
        // Auto: a direct failure (no such file, 404) is not retryable and is not taken to a proxy.
        ProxyUtils.mode = 0;
        try {
            // missing.json gives a direct 404. Auto mode must not retry that through a proxy.
            HttpFetch.fetchString("https://relay-host.example/missing.json", "live-tv", text -> { }, 8000L);
            fail();
        } catch (Exception expected) {
            assertEquals(before + 1, proxied("proxy-1").size() + proxied("proxy-2").size());
        }
    }

    @Test
    public void liveProxyRelaysThroughTheTlsRouteWithTheCredential() throws Exception {
        // J74: a client for proxy-1 reaches an outside host through the loopback proxy, which
        // speaks TLS to the upstream and authenticates there.
        UpstreamProxy proxy = new UpstreamProxy(3128, "proxy-1.relay-host.example", "PROXY_USERNAME", "PROXY_PASSWORD");
        int before = proxied("proxy-1").size();
        OkHttpClient client = StreamProxy.clientFor(new OkHttpClient(), proxy);
        try (Response response = client.newCall(new Request.Builder().url("https://relay-host.example/proxy.json").build()).execute()) {
            assertEquals(200, response.code());
            assertTrue(response.body().string().contains(P2));
        }
        // A log line is user, method and target. The username shows the credential reached the
        // upstream.
        assertEquals("PROXY_USERNAME CONNECT relay-host.example:443", proxied("proxy-1").get(before));
        // A refused credential is told apart from a local refusal.
        UpstreamProxy wrong = new UpstreamProxy(3128, "proxy-1.relay-host.example", "PROXY_USERNAME", "not-the-password");
        // The endpoint's own authHeader passes the local check, so a 407 on the first socket can
        // only come from upstream.
        LiveTlsProxyServer endpoint = new LiveTlsProxyServer(wrong);
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", endpoint.serverSocket.getLocalPort())) {
            socket.getOutputStream().write(("CONNECT relay-host.example:443 HTTP/1.1\r\nHost: relay-host.example:443\r\n"
                    + "Proxy-Authorization: " + endpoint.authHeader + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String reply = LiveTlsProxyServer.readHeader(socket.getInputStream());
            // X-Streambox-Proxy-Auth tells the two 407s apart: "upstream" here, "local" below.
            assertTrue(reply, reply.startsWith("HTTP/1.1 407") && reply.contains("X-Streambox-Proxy-Auth: upstream"));
        }
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", endpoint.serverSocket.getLocalPort())) {
            // With no Proxy-Authorization header, the request is refused before anything goes
            // upstream.
            socket.getOutputStream().write("CONNECT relay-host.example:443 HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(LiveTlsProxyServer.readHeader(socket.getInputStream()).contains("X-Streambox-Proxy-Auth: local"));
        } finally {
            // Closed in finally, so a failed assertion does not leave the port open.
            endpoint.close();
        }
        // A proxy without a TLS route is not used at all.
        try {
            // proxy-3 has no TLS route, so construction itself fails.
            new LiveTlsProxyServer(new UpstreamProxy(3128, "proxy-3.relay-host.example", "PROXY_USERNAME", "PROXY_PASSWORD"));
            fail();
        } catch (IOException e) {
            assertEquals("No encrypted live proxy route", e.getMessage());
        }
    }

    @Test
    public void vodRelayServesRewrittenPlaylistsDirectThenThroughTheNextRoute() throws Exception {
        // J75: the native player's relay over the playback engine, first direct, then after a
        // recovery through a catalogue proxy.
        Path vod = DATA.resolve("media-one.example/vod");
        Files.createDirectories(vod);
        // The playlist mixes a key URI, a relative segment and an absolute one, so each kind of
        // rewrite is checked.
        Files.write(vod.resolve("master.m3u8"), ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                + "#EXTINF:4,\nseg1.ts\n#EXTINF:4,\nhttps://media-one.example/vod/seg2.ts\n#EXT-X-ENDLIST\n").getBytes());
        // Each segment starts with 0x47, the MPEG-TS sync byte. The bytes after it only tell the
        // two segments apart.
        Files.write(vod.resolve("seg1.ts"), new byte[] {0x47, 1, 2, 3});
        Files.write(vod.resolve("seg2.ts"), new byte[] {0x47, 4, 5, 6});
        // 16 bytes is the AES-128 key length.
        Files.write(vod.resolve("key.bin"), new byte[16]);
        PlaybackController controller = new PlaybackController(new WebView(app), "vod-movie");
        controller.startNativePlayback();
        VodRelay relay = new VodRelay("https://media-one.example/embed/1", "TestAgent/1", Collections.emptyMap(), "https://media-one.example/vod/master.m3u8");
        try {
            // The relay is expected to attach to the engine the controller started just above.
            assertTrue(relay.proxyServer == controller.engine);
            // Ids follow playlist order: the key gets 2, seg1 gets 3 and seg2 gets 4, each keeping
            // its extension.
            String playlist = new String(get(relay.registerUrl("https://media-one.example/vod/master.m3u8", ".m3u8")), StandardCharsets.UTF_8);
            String local = "http://127.0.0.1:" + relay.serverSocket.getLocalPort() + "/" + relay.sessionId + "/";
            assertTrue(playlist, playlist.contains("URI=\"" + local + "2.bin\"") && playlist.contains(local + "3.ts") && playlist.contains(local + "4.ts"));
            assertArrayEquals(new byte[] {0x47, 1, 2, 3}, get(local + "3.ts"));
            // An id the relay never gave out gets no answer.
            try {
                get(local + "99.ts");
                fail();
            } catch (IOException expected) {
            }
            // A failure on the page's host moves the session to a catalogue proxy.
            int before = proxied("proxy-1").size() + proxied("proxy-2").size();
            controller.nativeMode = true;
            // The failure is reported for the page's host, which is also where the segments live.
            assertTrue(controller.tryRecover("media-one.example", false));
            assertTrue(controller.routeState.isProxied());
            // Connections opened on the old route are not reused on the new one.
            new ProxyServerTask(relay, 0).run();
            assertArrayEquals(new byte[] {0x47, 4, 5, 6}, get(local + "4.ts"));
            List<String> after = new ArrayList<>(proxied("proxy-1"));
            after.addAll(proxied("proxy-2"));
            // Exactly one proxied request: only seg2 was fetched after recovery.
            assertEquals(before + 1, after.size());
            // seg2's host is tunnelled with the catalogue credential.
            assertTrue(after.contains("PROXY_USERNAME CONNECT media-one.example:443"));
        } finally {
            relay.close();
            controller.engine.stop();
        }
    }

    @Test
    public void autoModeProxiesOnlyOnANetworkWhereDirectFailed() throws Exception {
        // J72: in auto mode a request goes direct until it failed direct and worked through a
        // proxy on this network; from then on it goes to the proxy first. The parser stands for a
        // network that blocks the direct route (a timeout), and counts direct attempts.
        ProxyUtils.mode = 0;
        // Cleared, so evidence from an earlier run cannot decide the first request.
        ProxyEvidenceStore.instance.prefs.edit().clear().commit();
        // The device is on a connected Wi-Fi network with internet (the evidence is keyed by it).
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ProxyEvidenceStore.instance.configSource.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network 7 becomes the active network. The evidence store keys its entries by that
        // network.
        network(org.robolectric.Shadows.shadowOf(cm), 7, android.net.NetworkCapabilities.TRANSPORT_WIFI, true, true);
        // Copies network 7's capabilities onto the active network, so both lookups agree.
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cm.getNetworkCapabilities(org.robolectric.shadows.ShadowNetwork.newInstance(7)));
        // No evidence yet, so auto mode has to try direct first.
        assertFalse(ProxyEvidenceStore.canUseProxyFor("live-tv"));
        int[] direct = {0};
        // A direct attempt times out, a retryable failure unlike the 404 above. A proxied attempt
        // reads the catalogue.
        ResponseParser blockedDirect = (client, ipv4Only) -> {
            if (client.proxy() == Proxy.NO_PROXY) {
                direct[0]++;
                throw new java.net.SocketTimeoutException("direct route blocked");
            }
            try (Response response = client.newCall(new Request.Builder().url("https://relay-host.example/proxy.json").build()).execute()) {
                return response.body().string();
            }
        };
        int before = proxied("proxy-1").size() + proxied("proxy-2").size();
        Object body = ProxyRequests.fetchWithRetry(HttpFetch.client, "relay-host.example", "live-tv", null, 10000L, true, false, blockedDirect);
        assertTrue(((String) body).contains(P1));
        // One direct try, then the proxy.
        assertEquals(1, direct[0]);
        assertEquals(before + 1, proxied("proxy-1").size() + proxied("proxy-2").size());
        assertTrue(ProxyEvidenceStore.canUseProxyFor("live-tv"));
        ProxyRequests.fetchWithRetry(HttpFetch.client, "relay-host.example", "live-tv", null, 10000L, true, false, blockedDirect);
        // The second call trusts the stored evidence and goes to the proxy first, so the direct
        // count stays at 1.
        assertEquals(1, direct[0]);
        // Evidence for live TV is not evidence for VOD, and "off" ignores it.
        assertFalse(ProxyEvidenceStore.canUseProxyFor("vod-movie"));
        ProxyUtils.mode = 2;
        // "Off" ignores stored evidence.
        assertFalse(ProxyEvidenceStore.canUseProxyFor("live-tv"));
    }

    @Test
    public void socketsAndLookupsUseTheBestNetworkThatIsNoVpn() throws Exception {
        // J76: validated Wi-Fi is preferred over cellular, a VPN never counts; with no such network
        // the resolver falls back to the system lookup (here the stand-ins' hosts file).
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        org.robolectric.shadows.ShadowConnectivityManager shadow = org.robolectric.Shadows.shadowOf(cm);
        // Starts with no networks, so the first lookup has nothing to bind to.
        shadow.clearAllNetworks();
        app.network.NetworkSelector selector = new app.network.NetworkSelector(cm);
        assertEquals(null, selector.findBestNetwork());
        // With no network chosen, the system resolver answers: STUB_IP, or loopback by default.
        assertEquals(System.getenv().getOrDefault("STUB_IP", "127.0.0.1"), selector.resolver.lookup("relay-host.example").get(0).getHostAddress());
        android.net.Network cellular = network(shadow, 100, android.net.NetworkCapabilities.TRANSPORT_CELLULAR, true, true);
        // Validated but lacking NOT_VPN, so it never counts.
        android.net.Network vpn = network(shadow, 101, android.net.NetworkCapabilities.TRANSPORT_VPN, false, true);
        // Cellular wins while it is the only validated non-VPN network.
        assertEquals(cellular, selector.findBestNetwork());
        android.net.Network wifi = network(shadow, 102, android.net.NetworkCapabilities.TRANSPORT_WIFI, true, true);
        // Has internet but is not validated, so it loses to Wi-Fi.
        android.net.Network unvalidatedEthernet = network(shadow, 103, android.net.NetworkCapabilities.TRANSPORT_ETHERNET, true, false);
        assertEquals(wifi, selector.findBestNetwork());
        assertFalse(vpn.equals(selector.findBestNetwork()) || unvalidatedEthernet.equals(selector.findBestNetwork()));
    }

    /**
     * Registers a connected network with INTERNET. notVpn and validated add the two capabilities
     * these tests vary. Anything but Wi-Fi is reported as TYPE_MOBILE in the legacy info.
     */
    static android.net.Network network(org.robolectric.shadows.ShadowConnectivityManager shadow, int id, int transport, boolean notVpn, boolean validated) {
        android.net.Network network = org.robolectric.shadows.ShadowNetwork.newInstance(id);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        org.robolectric.shadows.ShadowNetworkCapabilities capsShadow = org.robolectric.Shadows.shadowOf(caps);
        capsShadow.addTransportType(transport);
        capsShadow.addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (notVpn) {
            capsShadow.addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        }
        if (validated) {
            capsShadow.addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadow.addNetwork(network, org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                transport == android.net.NetworkCapabilities.TRANSPORT_WIFI ? android.net.ConnectivityManager.TYPE_WIFI : android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        shadow.setNetworkCapabilities(network, caps);
        return network;
    }

    static byte[] get(String url) throws IOException {
        // NO_PROXY, so the relay on loopback is reached directly, whatever the system proxy
        // settings are.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        // 10 s bounds a read that never gets an answer, so it fails instead of hanging.
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
