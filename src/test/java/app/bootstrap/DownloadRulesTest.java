package app.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import app.proxy.DownloadRoute;
import app.proxy.ProxyUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import media.ContentKind;
import media.MediaItem;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules downloads rest on: J39 the HLS source's rewrite and 429 back-off, J36 the request without a helper, J41 routes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadRulesTest {
    /** Runs work off the main thread while the main looper (and the clock the back-off reads) moves on. */
    static <T> T offMain(Callable<T> work) throws Exception {
        // The back-off reads the paused Robolectric clock, which moves only when the main looper
        // is idled; the work runs on its own thread while this loop advances it.
        Future<T> done = Executors.newSingleThreadExecutor().submit(work);
        // At most 400 steps of 100 ms, so 40 s of clock time; after that get() waits for the work
        // without moving the clock.
        for (int i = 0; i < 400 && !done.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A short real sleep lets the worker thread run between clock steps.
            Thread.sleep(10);
        }
        return done.get();
    }

    @Test
    public void playlistIsMadeAbsoluteWithItsTokenAndA429IsWaitedOut() throws Exception {
        server.StubServers.ensureRunning();
        Path dir = Paths.get("target/stub-data/media-one.example/rules");
        Files.createDirectories(dir);
        // Covers a relative key URI, a relative segment, an absolute segment on another host, a
        // segment with its own token and a blank line.
        Files.writeString(dir.resolve("index.m3u8"), "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:6.0,\nseg0.ts\n\n#EXTINF:6.0,\nhttps://media-two.example/seg1.ts\n#EXTINF:6.0,\nseg2.ts?token=own\n");
        Files.writeString(dir.resolve("index.m3u8.429"), "2");
        RetryLimiter limiter = new RetryLimiter();
        limiter.blockCount = 1L;
        HlsPlaylistDataSource source = new HlsPlaylistDataSource(new DefaultHttpDataSource.Factory().createDataSource(), limiter);
        String playlist = offMain(() -> {
            source.open(new DataSpec.Builder().setUri("https://media-one.example/rules/index.m3u8?token=abc").setFlags(DataSpec.FLAG_ALLOW_GZIP).build());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = source.read(buffer, 0, buffer.length)) != -1; ) out.write(buffer, 0, n);
            source.close();
            return out.toString(StandardCharsets.UTF_8);
        });
        // Relative URIs are resolved against the playlist URL and given its token=abc; the other
        // host's URL and the segment's own token are left as they are; blank lines stay.
        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"https://media-one.example/rules/key.bin?token=abc\"\n#EXTINF:6.0,\n"
                + "https://media-one.example/rules/seg0.ts?token=abc\n\n#EXTINF:6.0,\nhttps://media-two.example/seg1.ts\n#EXTINF:6.0,\n"
                + "https://media-one.example/rules/seg2.ts?token=own\n\n", playlist);
        // A successful request clears the shared block, so blockedUntil is back to 0.
        assertEquals("the probe that succeeded ends the block", 0L, limiter.blockedUntil);

        // A host that keeps answering 429: three tries, then the error; the block stays for every source sharing it.
        int[] opens = {0};
        // A source that answers every open with 429 and Retry-After: 1, counting how often it is
        // opened.
        BaseDataSource limited = new BaseDataSource(true) {
            @Override public long open(DataSpec spec) throws IOException {
                opens[0]++;
                throw new HttpDataSource.InvalidResponseCodeException(429, "Too Many Requests", null, Map.of("Retry-After", List.of("1")), spec, new byte[0]);
            }
            @Override public int read(byte[] b, int o, int l) { return -1; }
            @Override public android.net.Uri getUri() { return null; }
            @Override public void close() { }
        };
        HlsPlaylistDataSource failing = new HlsPlaylistDataSource(limited, limiter);
        try {
            offMain(() -> failing.open(new DataSpec(android.net.Uri.parse("https://media-one.example/rules/seg0.ts"))));
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            assertEquals(429, ((HttpDataSource.InvalidResponseCodeException) e.getCause()).responseCode);
        }
        // Three opens in all: the first try and two retries before the 429 is rethrown.
        assertEquals(3, opens[0]);
        // The block is still in the future after the failure, so any other source sharing this
        // limiter waits too.
        assertTrue(limiter.blockedUntil > android.os.SystemClock.elapsedRealtime());
    }

    @Test
    public void directQualitiesPickTheirOwnFileAndTheRequestCarriesItsMetadata() throws Exception {
        MediaItem film = new MediaItem("tt0000004", ContentKind.MOVIE, "Night Train to Velda", 2015);
        film.audioLanguage = "de";
        // Season 3 and episode 4 are passed, yet a film keeps 0 for both, in the id and in the
        // URL.
        DownloadRequest request = new DownloadRequest(film, 3, 4);                  // a film keeps season/episode 0
        assertEquals("movie:tt0000004:mode:library:audio:de:source:auto", request.id);
        assertTrue(request.url.endsWith("&season=0&episode=0"));
        List<DownloadSource> sources = new ArrayList<>();
        for (int height : new int[] {1080, 720}) {
            // The last argument is the source's position in the list: 0 for 1080, 1 for 720.
            DownloadSource source = new DownloadSource("https://media-one.example/mp4/tt0000004/" + height + ".mp4", "video/mp4", Map.of("Referer", "https://content-service.example/"), sources.size());
            source.height = height;
            sources.add(source);
        }
        assertTrue(sources.get(0).hasQualityChoices());
        // An HLS type, matched in any letter case and with parameters, offers no quality choices
        // of its own.
        assertTrue(!new DownloadSource("https://media-one.example/a/master.m3u8", "Application/X-MpegURL; charset=utf-8", Map.of(), 0).hasQualityChoices());
        ArrayList<QualityOption> options = new ArrayList<>();
        for (DownloadSource s : sources) options.add(new QualityOption(s.height + "p", s.height, 0, -1, -1, -1));
        DownloadRequestBuilder builder = new DownloadRequestBuilder(null, options, request, new ResolvedDownload("harbor", "de", sources, ""));
        // Index 9 is past the two options and is clamped to the last one, 720p.
        androidx.media3.exoplayer.offline.DownloadRequest built = builder.buildRequest(9, "Night Train to Velda", "");   // clamped to the last
        // The cache key is the request id, not the file URL.
        assertEquals("https://media-one.example/mp4/tt0000004/720.mp4 video/mp4 " + request.id, built.uri + " " + built.mimeType + " " + built.customCacheKey);
        JSONObject meta = new JSONObject(new String(built.data, StandardCharsets.UTF_8));
        assertEquals("720p harbor https://content-service.example/", meta.getString("quality") + " " + meta.getString("provider") + " " + meta.getJSONObject("request_headers").getString("Referer"));
        // MediaInfo reads the display title back from the request's data, through a Download built
        // around the request.
        assertEquals("Night Train to Velda", new MediaInfo(androidx.media3.exoplayer.offline.Download.class.getConstructor(androidx.media3.exoplayer.offline.DownloadRequest.class, int.class, long.class, long.class, long.class, int.class, int.class)
                .newInstance(built, 3, 0L, 0L, 0L, 0, 0)).displayTitle);
        // After close the builder refuses any further selection.
        builder.close();
        try {
            builder.buildRequest(0, "x", "");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Quality selection expired", e.getMessage());
        }
        // Cookie headers are rejected when the source is built, so they never reach the saved
        // request.
        try {                                                                       // a cookie header is refused
            new DownloadSource("https://media-one.example/a.mp4", "video/mp4", Map.of("Cookie", "a=b"), 0);
            fail();
        } catch (IOException e) {
            assertEquals("Invalid download header", e.getMessage());
        }
    }

    @Test
    public void routesAreDirectOrRefusedWithoutTheirProxy() throws Exception {
        ProxyUtils.mode = 0;
        // An empty session gives a direct route with no proxy.
        DownloadRoute direct = DownloadRoute.forSession("");
        assertEquals(Proxy.NO_PROXY, direct.client().proxy());
        // Once closed, the route refuses to hand out its client.
        direct.close();
        try {
            direct.client();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Download route is closed", e.getMessage());
        }
        // A session must be 32 lowercase hex characters even in mode 0; with mode 2 a valid
        // session asks for the proxy, and an internal host:port session is refused as disabled.
        String[][] refused = {{"0", "ABCDEF0123456789abcdef0123456789", "Invalid download session"},
                {"2", "abcdef0123456789abcdef0123456789", "This download requires its saved proxy session; enable the proxy to resume"},
                {"2", "internal:proxy.example:443", "Proxy is disabled"}};
        for (String[] c : refused) {
            ProxyUtils.mode = Integer.parseInt(c[0]);
            try {
                DownloadRoute.forSession(c[1]);
                fail(c[1]);
            } catch (IOException e) {
                assertEquals(c[2], e.getMessage());
            }
        }
        // Restores mode 0, since ProxyUtils.mode is static and shared with later tests.
        ProxyUtils.mode = 0;
    }
}
