// Stand-in for IPTV channel streams the DVR records (S8 stream URLs) on tv-streams.example: live
// channels made from MPEG-TS clips that a test or a user writes, served as an endless TS stream and
// as a live HLS window, both following the clock.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A channel is a clip target/stub-data/tv-streams.example/{name}.ts (whole 188-byte packets with
 * PCRs) played in a loop, e.g. a 4 s clip as a channel that never ends; {name}.speed may hold a
 * factor (e.g. 4) that plays it faster than real time. The clip's length is its last PCR minus its
 * first, plus one PCR step. A channel's clock starts at its first request.
 * <ul>
 * <li>GET /live/{name}.ts: the clip looped as one endless stream, paced by the clock (each loop
 * restarts the source timestamps, as a real channel's encoder restart would).</li>
 * <li>GET /hls/{name}.m3u8: a live window of the last three segments; the clip is cut into
 * segments of about 2 s (k = round(length / 2 s), at least 1), segment n being cut n mod k, the
 * sequence now = elapsed * speed / (length / k). Each loop start is an #EXT-X-DISCONTINUITY.</li>
 * <li>GET /hls/{name}/{n}.ts: segment n; one not yet produced or already out of the window, 404.</li>
 * </ul>
 * A missing clip answers 404; a clip that is not whole TS packets, or has no PCR, 500.
 */
public final class DvrStreamService implements HttpHandler {
    static final Pattern LIVE = Pattern.compile("/live/([\\w-]+)\\.ts");
    static final Pattern PLAYLIST = Pattern.compile("/hls/([\\w-]+)\\.m3u8");
    static final Pattern SEGMENT = Pattern.compile("/hls/([\\w-]+)/(\\d+)\\.ts");
    static final Map<String, Long> STARTED = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Matcher m;
        if ((m = LIVE.matcher(path)).matches()) {
            Clip clip = Clip.load(m.group(1));
            if (clip == null) {
                StubServers.send(x, 404, "text/plain", "no such channel".getBytes());
                return;
            }
            stream(x, clip);
        } else if ((m = PLAYLIST.matcher(path)).matches()) {
            Clip clip = Clip.load(m.group(1));
            if (clip == null) {
                StubServers.send(x, 404, "text/plain", "no such channel".getBytes());
                return;
            }
            long now = clip.sequenceNow();
            long first = Math.max(0, now - 2);
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                    .append((clip.segmentMillis() + 999) / 1000).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first)
                    .append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append(first / clip.cuts).append('\n');
            for (long n = first; n <= now; n++) {
                if (n > first && n % clip.cuts == 0) b.append("#EXT-X-DISCONTINUITY\n");
                b.append(String.format(java.util.Locale.ROOT, "#EXTINF:%.3f,\n", clip.segmentMillis() / 1000.0))
                        .append(m.group(1)).append('/').append(n).append(".ts\n");
            }
            StubServers.send(x, 200, "application/vnd.apple.mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
        } else if ((m = SEGMENT.matcher(path)).matches()) {
            Clip clip = Clip.load(m.group(1));
            long n = Long.parseLong(m.group(2));
            long now = clip == null ? -1 : clip.sequenceNow();
            if (clip == null || n > now || n < now - 2) {
                StubServers.send(x, 404, "text/plain", "no such segment".getBytes());
                return;
            }
            StubServers.send(x, 200, "video/mp2t", clip.cut((int) (n % clip.cuts)));
        } else {
            StubServers.send(x, 404, "text/plain", ("no stand-in for " + path).getBytes());
        }
    }

    /** Writes the clip again and again, each packet no earlier than its place on the clock. */
    static void stream(HttpExchange x, Clip clip) throws IOException {
        x.getResponseHeaders().set("Content-Type", "video/mp2t");
        x.sendResponseHeaders(200, 0);
        long start = System.nanoTime();
        try (OutputStream out = x.getResponseBody()) {
            for (long loop = 0; ; loop++) {
                for (int off = 0; off < clip.data.length; off += 188 * 7) {
                    int len = Math.min(188 * 7, clip.data.length - off);
                    double due = (loop * clip.millis + (double) off * clip.millis / clip.data.length) / clip.speed;
                    long wait = (long) due - (System.nanoTime() - start) / 1_000_000L;
                    if (wait > 0) Thread.sleep(wait);
                    out.write(clip.data, off, len);
                    out.flush();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException clientGone) {
            // The app closed the stream.
        }
    }

    static final class Clip {
        final String name;
        final byte[] data;
        final long millis;
        final double speed;
        final int cuts;

        Clip(String name, byte[] data, long millis, double speed) {
            this.name = name;
            this.data = data;
            this.millis = millis;
            this.speed = speed;
            this.cuts = (int) Math.max(1, Math.round(millis / 2000.0));
        }

        static Clip load(String name) throws IOException {
            Path dir = StubServers.dataRoot.resolve("tv-streams.example");
            Path file = dir.resolve(name + ".ts");
            if (!Files.isRegularFile(file)) return null;
            byte[] data = Files.readAllBytes(file);
            if (data.length == 0 || data.length % 188 != 0) throw new IllegalStateException("clip is not whole TS packets");
            long first = -1, last = -1, step = 0;
            for (int p = 0; p < data.length; p += 188) {
                long pcr = pcr(data, p);
                if (pcr < 0) continue;
                if (first < 0) first = pcr;
                else if (step == 0) step = pcr - last;
                last = pcr;
            }
            if (first < 0) throw new IllegalStateException("clip has no PCR");
            Path speedFile = dir.resolve(name + ".speed");
            double speed = Files.isRegularFile(speedFile) ? Double.parseDouble(Files.readString(speedFile).trim()) : 1.0;
            return new Clip(name, data, Math.max(1, (last - first + step) / 90), speed);
        }

        /** The 33-bit PCR base of the packet at p, or -1. */
        static long pcr(byte[] d, int p) {
            if ((d[p + 3] & 0x20) == 0 || (d[p + 4] & 0xFF) < 7 || (d[p + 5] & 0x10) == 0) return -1;
            return (d[p + 6] & 0xFFL) << 25 | (d[p + 7] & 0xFFL) << 17 | (d[p + 8] & 0xFFL) << 9
                    | (d[p + 9] & 0xFFL) << 1 | (d[p + 10] & 0x80L) >>> 7;
        }

        long segmentMillis() {
            return millis / cuts;
        }

        long sequenceNow() {
            long started = STARTED.computeIfAbsent(name, n -> System.currentTimeMillis());
            return (long) ((System.currentTimeMillis() - started) * speed / segmentMillis());
        }

        /** Cut i of k, split at packet boundaries. */
        byte[] cut(int i) {
            int packets = data.length / 188;
            return Arrays.copyOfRange(data, packets * i / cuts * 188, packets * (i + 1) / cuts * 188);
        }
    }
}
