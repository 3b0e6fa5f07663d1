// S8 on iptv.example: an IPTV provider with Xtream accounts (player_api.php, get.php) and live
// channels served as small MPEG-TS streams and live HLS playlists, worked out from the accounts
// and channels a test or a user writes; other paths serve the files under its data directory
// (e.g. a plain M3U playlist).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data in target/stub-data/iptv.example/, tab-separated: accounts.txt, "user password status" a
 * line (status Active, Expired, Banned, ...), and channels.txt, "stream id, name, category id,
 * category name, logo colour" a line. For an account whose password matches:
 * <ul>
 * <li>GET /player_api.php?username&password answers {user_info:{username, auth "1", status},
 * server_info}; a wrong password or unknown user answers {user_info:{auth 0}};</li>
 * <li>&action=get_live_categories answers [{category_id, category_name}] in first-seen order and
 * &action=get_live_streams[&category_id] [{stream_id, name, category_id, stream_icon}], both for
 * active accounts only (403 otherwise);</li>
 * <li>GET /get.php?username&password&output=ts|m3u8 answers the M3U of the account's channels;</li>
 * <li>GET /live/{user}/{password}/{id}.ts answers a live MPEG-TS stream (MPEG audio and ID3 timed
 * metadata, see transportStream; a channel whose id is a line of stalled.txt answers, then sends
 * nothing), and .m3u8 a live HLS playlist of three such segments
 * /hls/{user}/{password}/{id}/{n}.ts whose media sequence moves with the clock;</li>
 * <li>GET /logos/{id}.png: the channel's colour as a 64x64 PNG.</li>
 * </ul>
 * Streams need an active account and a known channel (403 / 404).
 */
public final class IptvService implements HttpHandler {
    static final Pattern LIVE = Pattern.compile("/live/([^/]+)/([^/]+)/(\\d+)\\.(ts|m3u8)");
    static final Pattern SEGMENT = Pattern.compile("/hls/([^/]+)/([^/]+)/(\\d+)/(\\d+)\\.ts");
    static final Pattern LOGO = Pattern.compile("/logos/(\\d+)\\.png");
    static final String HOST = "https://iptv.example";

    @Override
    public void handle(HttpExchange x) throws IOException {
        Path dir = StubServers.dataRoot.resolve("iptv.example");
        String path = x.getRequestURI().getPath();
        Map<String, String> q = Catalogue.query(x.getRequestURI().getRawQuery());
        List<String[]> channels = read(dir.resolve("channels.txt"));
        if (path.equals("/player_api.php") || path.equals("/get.php")) {
            String[] account = account(dir, q.get("username"), q.get("password"));
            boolean active = account != null && account[2].equalsIgnoreCase("Active");
            if (path.equals("/player_api.php") && q.get("action") == null) {
                Object info = account == null ? Catalogue.map("auth", 0)
                        : Catalogue.map("username", account[0], "auth", "1", "status", account[2], "max_connections", "1");
                Catalogue.sendJson(x, 200, Catalogue.map("user_info", info, "server_info", Catalogue.map("url", "iptv.example", "port", "443")));
                return;
            }
            if (!active) {
                Catalogue.error(x, 403, "account not active");
                return;
            }
            if (path.equals("/get.php")) {
                String format = "m3u8".equals(q.get("output")) || "hls".equals(q.get("output")) ? "m3u8" : "ts";
                StringBuilder m3u = new StringBuilder("#EXTM3U\n");
                for (String[] c : channels) {
                    m3u.append("#EXTINF:-1 tvg-id=\"").append(c[0]).append("\" tvg-logo=\"").append(HOST).append("/logos/").append(c[0])
                            .append(".png\" group-title=\"").append(c[3]).append("\",").append(c[1]).append('\n')
                            .append(HOST).append("/live/").append(account[0]).append('/').append(account[1]).append('/').append(c[0]).append('.').append(format).append('\n');
                }
                StubServers.send(x, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            List<Object> out = new ArrayList<>();
            if ("get_live_categories".equals(q.get("action"))) {
                Map<String, String> seen = new LinkedHashMap<>();
                for (String[] c : channels) seen.putIfAbsent(c[2], c[3]);
                for (Map.Entry<String, String> e : seen.entrySet()) out.add(Catalogue.map("category_id", e.getKey(), "category_name", e.getValue()));
            } else if ("get_live_streams".equals(q.get("action"))) {
                for (String[] c : channels) {
                    if (q.get("category_id") != null && !q.get("category_id").equals(c[2])) continue;
                    out.add(Catalogue.map("stream_id", Long.parseLong(c[0]), "name", c[1], "category_id", c[2], "stream_icon", HOST + "/logos/" + c[0] + ".png"));
                }
            } else {
                Catalogue.error(x, 400, "unknown action");
                return;
            }
            StubServers.send(x, 200, "application/json", Catalogue.json(out).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher m = LOGO.matcher(path);
        if (m.matches()) {
            String[] c = channel(channels, m.group(1));
            if (c == null) {
                Catalogue.error(x, 404, "no channel");
                return;
            }
            StubServers.send(x, 200, "image/png", Catalogue.solidPng(c.length > 4 ? c[4] : "336699", 64, 64));
            return;
        }
        m = LIVE.matcher(path);
        Matcher seg = SEGMENT.matcher(path);
        if (m.matches() || seg.matches()) {
            Matcher s = m.matches() ? m : seg;
            String[] account = account(dir, s.group(1), s.group(2));
            if (account == null || !account[2].equalsIgnoreCase("Active")) {
                Catalogue.error(x, 403, "account not active");
                return;
            }
            if (channel(channels, s.group(3)) == null) {
                Catalogue.error(x, 404, "no channel");
                return;
            }
            if (seg.matches()) {
                StubServers.send(x, 200, "video/mp2t", transportStream(Long.parseLong(seg.group(4)) * 2_000L % 86_400_000L, 2_000L, new int[0x2000]));
            } else if (m.group(4).equals("ts")) {
                if (read(dir.resolve("stalled.txt")).stream().anyMatch(r -> r[0].equals(s.group(3)))) stall(x);
                else liveStream(x);
            } else {
                long sequence = System.currentTimeMillis() / 2_000L % 1_000_000L;
                StringBuilder hls = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
                for (long n = sequence; n < sequence + 3; n++) {
                    hls.append("#EXTINF:2.0,\n/hls/").append(s.group(1)).append('/').append(s.group(2)).append('/').append(s.group(3)).append('/').append(n).append(".ts\n");
                }
                StubServers.send(x, 200, "application/vnd.apple.mpegurl", hls.toString().getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        StubServers.serveFile(x, "iptv.example");
    }

    static String[] account(Path dir, String user, String password) throws IOException {
        for (String[] a : read(dir.resolve("accounts.txt"))) {
            if (a.length >= 3 && a[0].equals(user) && a[1].equals(password)) return a;
        }
        return null;
    }

    static String[] channel(List<String[]> channels, String id) {
        for (String[] c : channels) if (c[0].equals(id)) return c;
        return null;
    }

    /** Tab-separated rows (names may hold "|", e.g. "UK | News"). */
    static List<String[]> read(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        if (!Files.isRegularFile(file)) return rows;
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        return rows;
    }

    /** A stalled channel (its id a line of stalled.txt): the answer starts, then no byte comes for 30 s. */
    static void stall(HttpExchange x) throws IOException {
        x.getResponseHeaders().set("Content-Type", "video/mp2t");
        x.sendResponseHeaders(200, 0);
        try {
            Thread.sleep(30_000L);
        } catch (InterruptedException ignored) {
            // The server stops.
        }
        x.close();
    }

    /**
     * A live .ts channel: the first six seconds at once, then one second of stream each 250 ms
     * (ahead of a player whose clock runs fast, as under the test host), for at most two minutes
     * of stream or until the client goes away.
     */
    static void liveStream(HttpExchange x) throws IOException {
        x.getResponseHeaders().set("Content-Type", "video/mp2t");
        x.sendResponseHeaders(200, 0);
        int[] counters = new int[0x2000];
        long start = System.currentTimeMillis() % 86_400_000L;
        try (java.io.OutputStream out = x.getResponseBody()) {
            for (int second = 0; second < 120; second++) {
                out.write(transportStream(start + second * 1_000L, 1_000L, counters));
                out.flush();
                if (second >= 6) Thread.sleep(250L);
            }
        } catch (IOException | InterruptedException gone) {
            // The player closed the stream.
        }
    }

    /**
     * MPEG-TS for durationMs from startMs: a PAT, a PMT naming an MPEG-1 Layer III audio stream
     * (PID 0x101) and an ID3 timed-metadata stream (PID 0x102), then PES packets of silent
     * 128 kbit/s 44.1 kHz audio frames and one ID3 tag (TXXX "clock" = the stream time) each
     * 500 ms, all with their PTS.
     */
    static byte[] transportStream(long startMs, long durationMs, int[] counters) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] pat = {0, 0x00, (byte) 0xB0, 13, 0, 1, (byte) 0xC1, 0, 0, 0, 1, (byte) 0xE1, 0x00};
        byte[] pmt = {0, 0x02, (byte) 0xB0, 23, 0, 1, (byte) 0xC1, 0, 0, (byte) 0xE1, 0x01, (byte) 0xF0, 0,
                0x03, (byte) 0xE1, 0x01, (byte) 0xF0, 0, 0x15, (byte) 0xE1, 0x02, (byte) 0xF0, 0};
        section(out, counters, 0x000, pat);
        section(out, counters, 0x100, pmt);
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = 0x44;
        long frameMs = 1152L * 1000L / 44_100L;
        long nextTag = startMs;
        for (long t = startMs; t < startMs + durationMs; t += frameMs) {
            if (t >= nextTag) {
                byte[] text = ("\u0003clock\u0000" + t).getBytes(StandardCharsets.ISO_8859_1);
                ByteArrayOutputStream tag = new ByteArrayOutputStream();
                tag.write('I'); tag.write('D'); tag.write('3'); tag.write(4); tag.write(0); tag.write(0);
                syncsafe(tag, 10 + text.length);
                tag.write('T'); tag.write('X'); tag.write('X'); tag.write('X');
                syncsafe(tag, text.length);
                tag.write(0); tag.write(0);
                tag.write(text, 0, text.length);
                packets(out, counters, 0x102, pes(0xBD, t * 90L, tag.toByteArray()));
                nextTag += 500L;
            }
            packets(out, counters, 0x101, pes(0xC0, t * 90L, frame));
        }
        return out.toByteArray();
    }

    static void syncsafe(ByteArrayOutputStream out, int value) {
        out.write((value >> 21) & 0x7F); out.write((value >> 14) & 0x7F); out.write((value >> 7) & 0x7F); out.write(value & 0x7F);
    }

    static byte[] pes(int streamId, long pts, byte[] payload) {
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        pes.write(0); pes.write(0); pes.write(1); pes.write(streamId);
        int length = 3 + 5 + payload.length;
        pes.write(length >> 8); pes.write(length);
        pes.write(0x80); pes.write(0x80); pes.write(5);
        pes.write((int) (0x21 | ((pts >> 29) & 0x0E)));
        pes.write((int) (pts >> 22)); pes.write((int) (((pts >> 14) & 0xFE) | 1));
        pes.write((int) (pts >> 7)); pes.write((int) (((pts << 1) & 0xFE) | 1));
        pes.write(payload, 0, payload.length);
        return pes.toByteArray();
    }

    static void section(ByteArrayOutputStream out, int[] counters, int pid, byte[] table) {
        byte[] withCrc = new byte[table.length + 4];
        System.arraycopy(table, 0, withCrc, 0, table.length);
        int crc = 0xFFFFFFFF;
        for (int i = 1; i < table.length; i++) {
            crc ^= (table[i] & 0xFF) << 24;
            for (int b = 0; b < 8; b++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) withCrc[table.length + i] = (byte) (crc >> (24 - 8 * i));
        packets(out, counters, pid, withCrc);
    }

    /** Splits a payload into 188-byte packets; the last is padded with an adaptation field. */
    static void packets(ByteArrayOutputStream out, int[] counters, int pid, byte[] payload) {
        int offset = 0;
        boolean first = true;
        while (offset < payload.length) {
            int room = 184, take = Math.min(room, payload.length - offset);
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            packet[1] = (byte) ((first ? 0x40 : 0) | (pid >> 8));
            packet[2] = (byte) pid;
            int at = 4;
            if (take < room) {
                int stuffing = room - take;
                packet[3] = (byte) (0x30 | (counters[pid] & 0x0F));
                packet[4] = (byte) (stuffing - 1);
                if (stuffing > 1) packet[5] = 0;
                for (int i = 6; i < 4 + stuffing; i++) packet[i] = (byte) 0xFF;
                at = 4 + stuffing;
            } else {
                packet[3] = (byte) (0x10 | (counters[pid] & 0x0F));
            }
            System.arraycopy(payload, offset, packet, at, take);
            counters[pid]++;
            offset += take;
            first = false;
            out.write(packet, 0, 188);
        }
    }
}
