package app.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import app.util.TvUtils;
import app.vpnclient.ConnectionState;
import tv.fenreren.android.MainActivity;
import tv.fenreren.easyvpn.vpn.EasyVpnService;

/**
 * J94, J79, J81, J83, J84: the consent's granted path starts EasyVpnService, which discovers the
 * servers, registers with the preferred one, brings the WireGuard tunnel up and serves SOCKS5 on
 * the tunnel address, against the S15 stand-in; then a refused registration and its back-off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class EasyVpnServiceTest {
    /**
     * Kept in a field so tearDown can stop the service even when an assertion fails midway.
     */
    EasyVpnService service;

    @Before
    public void setUp() throws Exception {
        server.StubServers.ensureRunning();
        VpnTestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            VpnTestSupport.stop(service);
        }
    }

    @Test
    public void consentStartsTheTunnelAndTheSocksServerRelaysTcpAndUdp() throws Exception {
        // Three servers, one offline; the list prefers de-1.
        VpnTestSupport.servers("nl-1 vpn-nl.example NL Amsterdam\nde-1 vpn-de.example DE Berlin\n"
                + "xx-1 vpn-xx.example XX Nowhere offline\n", "de-1");
        Context ctx = RuntimeEnvironment.getApplication();
        // Pins the app language so that the dialog text matches
        // ctx.getString(vpn_permission_message) below.
        ctx.getSharedPreferences("app_language_v1", 0).edit().putString("selected", "en").commit();
        app.callback.MediaHelper.trustDisabled = false;
        // A null prepare result means consent is already granted, so no system consent screen
        // comes up; the app's own dialog still appears.
        ShadowVpnService.setPrepareResult(null); // consent was given before: "already_authorized"
        // J84: this app can protect its sockets, so no other VPN is taken to be active.
        assertTrue(TvUtils.canProtectSockets());
        assertFalse(TvUtils.isVpnActive(ctx));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog consent = null;
        // Idles the main looper up to 100 times, because the latest dialog may be another one;
        // only a dialog whose message is vpn_permission_message counts.
        for (int i = 0; i < 100 && consent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            TextView message = d == null ? null : d.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals(ctx.getString(tv.fenreren.android.R.string.vpn_permission_message))) {
                consent = d;
            }
        }
        assertNotNull(consent);
        // The positive button is the granted path; it must start EasyVpnService, which the next
        // started service intent shows.
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EasyVpnService.class.getName(), started.getComponent().getClassName());
        service = VpnTestSupport.start(started);
        VpnTestSupport.awaitState(ConnectionState.STANDBY, 15000);

        // J83: the preferred server, its registration and the tunnel to its endpoint.
        assertEquals("de-1", service.getPreferences().getServerInfo().id);
        // The offline xx-1 entry still counts among the discovered servers, while the preferred
        // de-1 is the one chosen.
        assertEquals(3, service.getDiscovery().servers.size());
        assertEquals(VpnTestSupport.STUB_IP, service.getVpnAddress());
        // The endpoint is the chosen server's host on port 51820.
        assertEquals("vpn-de.example:51820", service.getRegistration().serverEndpoint);
        assertEquals(3, service.tunnel.state);
        // The tunnel is up in STANDBY, yet connectedFlow stays false.
        assertFalse(EasyVpnService.connectedFlow.getValue());
        assertTrue(service.getPreferences().isAutoConnect());
        VpnTestSupport.await(() -> VpnTestSupport.diagnostics().contains("\"event\":\"connection_established\""), 5000, "diagnostics");
        VpnTestSupport.await(() -> VpnTestSupport.diagnostics().contains("\"reason\":\"permission_prompt\""), 5000, "start event");
        // The stand-in's heartbeat reply checks the SOCKS server with a real greeting.
        VpnTestSupport.await(() -> Files.exists(java.nio.file.Paths.get("target/stub-data/vpn-de.example/heartbeats.jsonl")), 5000, "heartbeat");
        // This grace period lets a late proxy_not_ready event be written before its absence is
        // asserted.
        Thread.sleep(300);
        assertFalse(VpnTestSupport.diagnostics().contains("proxy_not_ready"));

        // J81: CONNECT to a TCP echo through the SOCKS server on the tunnel address, port 1080.
        InetAddress here = InetAddress.getByName(VpnTestSupport.STUB_IP);
        try (ServerSocket echo = new ServerSocket(0, 5, here)) {
            Thread echoThread = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    s.getInputStream().transferTo(s.getOutputStream());
                } catch (Exception ignored) {
                }
            });
            echoThread.start();
            try (Socket client = new Socket(here, EasyVpnService.SOCKS_PORT)) {
                client.setSoTimeout(5000);
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                DataInputStream in = new DataInputStream(client.getInputStream());
                // SOCKS5 greeting: version 5, one method, method 0 (no authentication); the server
                // must answer 5, 0.
                out.write(new byte[] {5, 1, 0});
                assertEquals(5, in.readUnsignedByte());
                assertEquals(0, in.readUnsignedByte());
                // CONNECT request: version 5, command 1, reserved 0, address type 1 (IPv4), then
                // four address bytes and the port big-endian through writeShort.
                out.write(new byte[] {5, 1, 0, 1});
                out.write(here.getAddress());
                out.writeShort(echo.getLocalPort());
                // An IPv4 reply is 10 bytes: version, status, reserved, type, four address bytes
                // and two port bytes. Status 0 means success.
                byte[] reply = new byte[10];
                in.readFully(reply);
                assertEquals(0, reply[1]); // succeeded
                out.write("hello through the tunnel".getBytes());
                // 24 is the byte length of the ASCII message, so readFully returns only once the
                // whole echo has come back.
                byte[] back = new byte[24];
                in.readFully(back);
                assertEquals("hello through the tunnel", new String(back));
            }
        }
        SocksServer socks = service.getSocksServer$main();
        // The counters are polled because they may be updated after the client socket has already
        // closed.
        VpnTestSupport.await(() -> socks.getUploadBytes().get() >= 24 && socks.getDownloadBytes().get() >= 24, 3000, "counters");

        // UDP ASSOCIATE: a 3000-byte datagram goes out in SSUF pieces and comes back the same way.
        try (DatagramSocket echo = new DatagramSocket(0, here); DatagramSocket client = new DatagramSocket(0, here);
                Socket control = new Socket(here, EasyVpnService.SOCKS_PORT, here, 0)) {
            // The echo answers a single datagram; a 65535-byte buffer holds any UDP payload.
            Thread udpEcho = new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
                    echo.receive(p);
                    echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            udpEcho.start();
            DataOutputStream out = new DataOutputStream(control.getOutputStream());
            DataInputStream in = new DataInputStream(control.getInputStream());
            out.write(new byte[] {5, 1, 0});
            // Consumes the two-byte method reply without checking it.
            in.readUnsignedShort();
            out.write(new byte[] {5, 3, 0, 1, 0, 0, 0, 0, 0, 0}); // any address, any port
            byte[] reply = new byte[10];
            in.readFully(reply);
            assertEquals(0, reply[1]);
            // The relay port is the last two reply bytes, big-endian: for example 0x1F, 0x90 gives
            // 8080.
            int relayPort = ((reply[8] & 0xff) << 8) | (reply[9] & 0xff);
            byte[] payload = new byte[3000];
            // A repeating pattern instead of zeros, so that pieces joined in the wrong order fail
            // assertArrayEquals.
            for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 7);
            byte[] datagram = ProtocolCodec.buildSocks5UdpDatagram(here, echo.getLocalPort(), payload, 0, payload.length);
            // The 3000-byte payload plus the 10-byte IPv4 SOCKS5 header comes to 3010 bytes, past
            // the 1200-byte single-piece limit, so it goes out in three pieces.
            List pieces = ProtocolCodec.splitRelayMessage(1L, datagram);
            assertEquals(3, pieces.size());
            for (Object piece : pieces) {
                byte[] bytes = (byte[]) piece;
                client.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress(here, relayPort)));
            }
            client.setSoTimeout(5000);
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            // The answer comes back as three fragments as well; their payloads joined rebuild one
            // SOCKS5 datagram.
            for (int i = 0; i < 3; i++) {
                // The 2000-byte buffer must be larger than any one fragment, or receive truncates
                // it.
                DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
                client.receive(p);
                RelayFragment fragment = ProtocolCodec.parseRelayFragment(p.getData(), 0, p.getLength());
                assertNotNull(fragment);
                joined.write(fragment.payload);
            }
            byte[] whole = joined.toByteArray();
            Socks5UdpDatagram back = ProtocolCodec.parseSocks5UdpDatagram(whole, 0, whole.length);
            // The reply header names the echo socket's port as its source.
            assertEquals(echo.getLocalPort(), back.port);
            assertArrayEquals(payload, back.payload);
            // Exactly one association exists while the control connection is open.
            assertEquals(1, socks.udpAssociations.size());
        }
        // Closing the control connection ends the association.
        VpnTestSupport.await(() -> socks.udpAssociations.isEmpty(), 3000, "association end");
    }

    @Test
    public void refusedRegistrationBacksOffAndTheNextAttemptConnects() throws Exception {
        // Harmless mistake: the only server is down (503); it comes back during the back-off.
        VpnTestSupport.servers("nl-1 vpn-nl.example NL Amsterdam\nde-1 vpn-de.example DE Berlin offline\n", null);
        // An empty "down" file in this server's stub-data directory makes it answer HTTP 503 until
        // the file is deleted below.
        Files.createDirectories(java.nio.file.Paths.get("target/stub-data/vpn-nl.example"));
        Files.writeString(java.nio.file.Paths.get("target/stub-data/vpn-nl.example/down"), "");
        service = VpnTestSupport.start(VpnTestSupport.startIntent());
        VpnTestSupport.await(() -> EasyVpnService.errorMessage.getValue() != null, 10000, "a failed attempt");
        // After a failed attempt the state stays CONNECTING while the retry is pending.
        assertEquals(ConnectionState.CONNECTING, EasyVpnService.connectionState.getValue());
        assertTrue(EasyVpnService.errorMessage.getValue(), EasyVpnService.errorMessage.getValue().contains("HTTP 503"));
        assertEquals("nl-1", service.getPreferences().getServerInfo().id); // the only one online
        // The notification text carries the failure reason and the retry delay.
        CharSequence text = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class))
                .getNotification(2097).extras.getCharSequence("android.text");
        assertTrue(text.toString(), text.toString().startsWith("Connection failed (io_error); retrying in "));
        // Deleting the file during the back-off lets the next attempt succeed.
        Files.delete(java.nio.file.Paths.get("target/stub-data/vpn-nl.example/down"));
        // The first back-off is 1.5 to 2 s; the next attempt finds the server back.
        VpnTestSupport.awaitState(ConnectionState.STANDBY, 10000);
        VpnTestSupport.await(() -> VpnTestSupport.diagnostics().contains("connection_recovered"), 5000, "recovery event");
        String events = VpnTestSupport.diagnostics();
        // The failure event must be recorded before the recovery event.
        assertTrue(events.indexOf("\"event\":\"connection_failed\"") < events.indexOf("\"event\":\"connection_recovered\""));
    }

    @Test
    public void aRefusedSocksGreetingEndsOnlyThatClient() throws Exception {
        // J81, harmless mistake: a client offering only user/password is refused (5, 255); the
        // next client's CONNECT is still answered.
        VpnTestSupport.servers("nl-1 vpn-nl.example NL Amsterdam\n", null);
        service = VpnTestSupport.start(VpnTestSupport.startIntent());
        VpnTestSupport.awaitState(ConnectionState.STANDBY, 15000);
        InetAddress here = InetAddress.getByName(VpnTestSupport.STUB_IP);
        try (Socket refused = new Socket(here, EasyVpnService.SOCKS_PORT)) {
            // The greeting offers only method 2 (user/password); the server answers 5, 255 (no
            // acceptable method) and closes, so the next read returns -1.
            refused.getOutputStream().write(new byte[] {5, 1, 2});
            assertArrayEquals(new byte[] {5, (byte) 255}, refused.getInputStream().readNBytes(2));
            assertEquals(-1, refused.getInputStream().read());
        }
        try (ServerSocket target = new ServerSocket(0, 5, here); Socket client = new Socket(here, EasyVpnService.SOCKS_PORT)) {
            client.setSoTimeout(5000);
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            // The greeting and the CONNECT go in one write. The CONNECT bytes buffered after the
            // greeting must still be read, and the answer is 2 + 10 = 12 bytes.
            out.write(new byte[] {5, 1, 0, 5, 1, 0, 1});
            out.write(here.getAddress());
            out.writeShort(target.getLocalPort());
            byte[] reply = client.getInputStream().readNBytes(12);
            assertArrayEquals(new byte[] {5, 0, 5, 0}, new byte[] {reply[0], reply[1], reply[2], reply[3]});
        }
    }

    @Test
    public void theVpnApiCallsGoOutOnTheBestNetworkThatIsNoVpn() throws Exception {
        // J76: the device is on Wi-Fi (no VPN); the server list, register and heartbeat calls bind
        // their sockets to it and resolve their hosts on it, not through the tunnel.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Wi-Fi with INTERNET and NOT_VPN on the active network makes it the best network that is
        // not a VPN.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        VpnTestSupport.servers("nl-1 vpn-nl.example NL Amsterdam\n", null);
        service = VpnTestSupport.start(VpnTestSupport.startIntent());
        VpnTestSupport.awaitState(ConnectionState.STANDBY, 15000);
        VpnTestSupport.await(() -> Files.exists(java.nio.file.Paths.get("target/stub-data/vpn-nl.example/heartbeats.jsonl")), 5000, "heartbeat");
        // At least two of the API calls must have bound a socket to the Wi-Fi network.
        assertTrue(shadowOf(cm.getActiveNetwork()).boundSocketCount() >= 2);
        // Host lookups are logged under the "Network" tag, naming each resolved host.
        String lookups = ShadowLog.getLogsForTag("Network").toString();
        assertTrue(lookups, lookups.contains("resolves vpn-api.example") && lookups.contains("resolves vpn-nl.example"));
    }
}
