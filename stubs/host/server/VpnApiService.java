// S15: the VPN API stand-in. Discovery and diagnostics at vpn-api.example/api/v1; each VPN server's
// own API (register, heartbeat) at its host, e.g. vpn-nl.example/api/v1. Works on the data written
// under target/stub-data/vpn-api.example/: servers.txt, one server a line "id host country city
// [offline]" ("#" starts a comment), preferred.txt (the preferred server id), commands.txt (lines
// "restart_proxy", "reconnect_tunnel", "disconnect", "update_config": sent with the next heartbeat,
// then cleared). A file target/stub-data/<server host>/down makes that server answer 503. Diagnostic
// events are appended to vpn-api.example/diagnostics.jsonl, heartbeats to <host>/heartbeats.jsonl.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPairGenerator;
import java.security.interfaces.XECPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /api/v1/servers: the list as {version, preferred_server_id, selection_strategy, servers:[...]},
 * version changing with servers.txt, load = devices registered on the server. POST /register
 * {device_id, public_key (44 Base64 characters), forward_mode, ...}: a tunnel address on this
 * machine (the stand-in's own IP, /32, where the device's SOCKS server then listens on 1080), the
 * server's WireGuard key (made at start), endpoint host:51820; a bad key or an unknown server gives
 * success false. POST /heartbeat: success for a registered device and key, else not_registered with
 * reconnect_tunnel; proxy_ready from a real SOCKS5 greeting to the device's port 1080. POST
 * /diagnostics {events:[{event_id, event, ...}]}: 202 {accepted:N}, 400 without events.
 */
public final class VpnApiService implements HttpHandler {
    static final String DISCOVERY_HOST = "vpn-api.example";
    private static final Map<String, String> SERVER_KEYS = new ConcurrentHashMap<>();
    /** device id -> "host key forward". */
    private static final Map<String, String> DEVICES = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange x) throws IOException {
        String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
        String path = x.getRequestURI().getPath();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Path data = StubServers.dataRoot.resolve(DISCOVERY_HOST);
        if (Files.exists(StubServers.dataRoot.resolve(host).resolve("down"))) {
            StubServers.send(x, 503, "application/json", "{\"error\":\"down\"}".getBytes());
        } else if (host.equals(DISCOVERY_HOST) && path.equals("/api/v1/servers")) {
            json(x, 200, discovery(data));
        } else if (host.equals(DISCOVERY_HOST) && path.equals("/api/v1/diagnostics")) {
            int n = 0;
            for (Matcher m = Pattern.compile("\\{\"event_id\":[^{}]*(\\{[^{}]*\\})?[^{}]*\\}").matcher(body); m.find(); n++) {
                append(data.resolve("diagnostics.jsonl"), m.group());
            }
            json(x, n == 0 ? 400 : 202, n == 0 ? "{\"error\":\"no events\"}" : "{\"accepted\":" + n + "}");
        } else if (path.equals("/api/v1/register") && "POST".equals(x.getRequestMethod())) {
            json(x, 200, register(data, host, body));
        } else if (path.equals("/api/v1/heartbeat") && "POST".equals(x.getRequestMethod())) {
            append(StubServers.dataRoot.resolve(host).resolve("heartbeats.jsonl"), body.replace('\n', ' '));
            json(x, 200, heartbeat(data, host, body));
        } else {
            StubServers.send(x, 404, "text/plain", "unknown path".getBytes());
        }
    }

    static List<String[]> servers(Path data) throws IOException {
        List<String[]> out = new ArrayList<>();
        Path file = data.resolve("servers.txt");
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                line = line.replaceFirst("#.*", "").trim();
                if (!line.isEmpty()) out.add(line.split("\\s+"));
            }
        }
        return out;
    }

    static String discovery(Path data) throws IOException {
        StringBuilder list = new StringBuilder();
        List<String[]> servers = servers(data);
        for (String[] s : servers) {
            long load = DEVICES.values().stream().filter(d -> d.startsWith(s[1] + " ")).count();
            list.append(list.length() == 0 ? "" : ",").append("{\"id\":\"").append(s[0]).append("\",\"name\":\"")
                    .append(s.length > 3 ? s[3] : s[0]).append("\",\"host\":\"").append(s[1])
                    .append("\",\"api_port\":443,\"wg_port\":51820,\"country\":\"").append(s.length > 2 ? s[2] : "")
                    .append("\",\"city\":\"").append(s.length > 3 ? s[3] : "").append("\",\"load\":").append(load)
                    .append(",\"online\":").append(!(s.length > 4 && s[4].equals("offline"))).append("}");
        }
        Path preferred = data.resolve("preferred.txt");
        return "{\"version\":" + Math.abs(list.toString().hashCode() % 100000) + ",\"preferred_server_id\":\""
                + (Files.exists(preferred) ? Files.readString(preferred).trim() : "")
                + "\",\"selection_strategy\":\"stable_random\",\"servers\":[" + list + "]}";
    }

    static String register(Path data, String host, String body) throws IOException {
        boolean known = servers(data).stream().anyMatch(s -> s[1].equals(host));
        String device = field(body, "device_id");
        String key = field(body, "public_key");
        if (!known) {
            return "{\"success\":false,\"failure_reason\":\"unknown_server\"}";
        }
        if (device == null || key == null || !key.matches("[A-Za-z0-9+/]{43}=")) {
            return "{\"success\":false,\"error\":\"public_key must be a WireGuard key\",\"failure_reason\":\"invalid_public_key\"}";
        }
        DEVICES.put(device, host + " " + key + " " + body.contains("\"forward_mode\":true"));
        return "{\"success\":true,\"vpn_ip\":\"" + StubServers.IP + "\",\"client_prefix_length\":32,\"server_public_key\":\""
                + serverKey(host) + "\",\"server_endpoint\":\"" + host + ":51820\",\"standby_allowed_ips\":\"10.8.0.0/24\","
                + "\"dns\":\"1.1.1.1\",\"config_version\":" + configVersion(data) + ",\"heartbeat_interval_seconds\":30,"
                + "\"heartbeat_jitter_seconds\":5}";
    }

    static String heartbeat(Path data, String host, String body) throws IOException {
        String known = DEVICES.get(String.valueOf(field(body, "device_id")));
        if (known == null || !known.startsWith(host + " " + field(body, "public_key") + " ")) {
            return "{\"success\":false,\"reconnect_tunnel\":true,\"failure_reason\":\"not_registered\"}";
        }
        Path file = data.resolve("commands.txt");
        String commands = Files.exists(file) ? Files.readString(file) : "";
        Files.deleteIfExists(file);
        String proxyFailure = probeSocks();
        return "{\"success\":true,\"disconnect\":" + commands.contains("disconnect") + ",\"update_config\":"
                + commands.contains("update_config") + ",\"config_version\":" + (configVersion(data) + (commands.contains("update_config") ? 1 : 0))
                + ",\"restart_proxy\":" + commands.contains("restart_proxy") + ",\"reconnect_tunnel\":" + commands.contains("reconnect_tunnel")
                + ",\"proxy_ready\":" + proxyFailure.isEmpty() + ",\"proxy_checked_at\":" + System.currentTimeMillis() / 1000
                + ",\"proxy_failure_reason\":\"" + proxyFailure + "\",\"heartbeat_interval_seconds\":30,\"heartbeat_jitter_seconds\":5}";
    }

    /** A SOCKS5 no-auth greeting and a BIND to the device's proxy (the tunnel address, port 1080): "" when it answers as one. */
    static String probeSocks() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(StubServers.IP, 1080), 1000);
            s.setSoTimeout(1000);
            OutputStream out = s.getOutputStream();
            out.write(new byte[] {5, 1, 0});
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 0) {
                return "unexpected_reply";
            }
            // BIND 0.0.0.0:0, which a SOCKS5 server without BIND refuses with 5, 7.
            out.write(new byte[] {5, 2, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            return in.readUnsignedByte() == 5 && in.readUnsignedByte() == 7 ? "" : "unexpected_reply";
        } catch (IOException e) {
            return "unreachable";
        }
    }

    static int configVersion(Path data) throws IOException {
        Path file = data.resolve("config_version.txt");
        return Files.exists(file) ? Integer.parseInt(Files.readString(file).trim()) : 1;
    }

    /** The server's WireGuard public key, made once per host: X25519 from the JDK, little-endian. */
    static String serverKey(String host) {
        return SERVER_KEYS.computeIfAbsent(host, h -> {
            try {
                BigInteger u = ((XECPublicKey) KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic()).getU();
                byte[] raw = new byte[32];
                byte[] be = u.toByteArray();
                for (int i = 0; i < 32 && i < be.length; i++) raw[i] = be[be.length - 1 - i];
                return Base64.getEncoder().encodeToString(raw);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1).replace("\\/", "/") : null;
    }

    static void append(Path file, String line) throws IOException {
        Files.createDirectories(file.getParent());
        synchronized (VpnApiService.class) {
            Files.write(file, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    static void json(HttpExchange x, int status, String body) throws IOException {
        StubServers.send(x, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }
}
