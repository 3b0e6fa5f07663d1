package tv.fenreren.android.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.fenreren.android.livetv.LiveTvActivityTest.IPTV;
import static tv.fenreren.android.livetv.LiveTvActivityTest.await;
import static tv.fenreren.android.livetv.LiveTvActivityTest.rowNames;
import static tv.fenreren.android.livetv.LiveTvActivityTest.source;

import android.os.Bundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import org.json.JSONObject;

import app.control.AnalyticsEvent;
import app.diagnostics.DiagnosticsManager;
import app.control.AnalyticsQueue;

/**
 * The Live TV screen's own watch on a playing channel: J53 the black-picture detector and the
 * still frame kept over an engine switch, J54 the live telemetry in the diagnostics' event store,
 * against the stand-ins of LiveTvActivityTest, with H.264 video served as files by media-one.example
 * and media-two.example.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = tv.fenreren.android.ui.SurfaceHost.class)
public class LiveTvWatchTest {
    static final Path MEDIA = Paths.get("target/stub-data/media-one.example");
    ActivityController<LiveTvActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Reuses the shared fixtures of LiveTvActivityTest (servers, playlists, sources), then
        // empties the analytics queue so playbackEvents sees only this test's events.
        new LiveTvActivityTest().setUp();
        // The same lock playbackEvents reads under.
        synchronized (AnalyticsQueue.lock) {
            AnalyticsQueue.appContext = null;                           // no delivery: read the queue
            AnalyticsQueue.queue.clear();
        }
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test failed before start(), or when a test already tore itself down and
        // cleared it, so teardown runs at most once.
        if (controller != null) {
            controller.pause().stop().destroy();
            // The screen's worker may still be writing to the catalogue that the next test closes.
            controller.get().worker.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        }
        // A second host left listed here would change where later tests' channels fall back to.
        Files.deleteIfExists(LiveTvActivityTest.API.resolve("alternatives.txt"));
        // The telemetry test hands a channel to the DVR, and its capture must not outlive the
        // test.
        DvrCaptureTest.stopCapture();
    }

    /** The diagnostics events of that name stored so far (after the manager's queued writes). */
    static List<JSONObject> stored(String name) throws Exception {
        // Queues a marker task on the manager's executor and waits for it, so writes queued before
        // it are stored. After 10 s the result of await is ignored and whatever is stored by then
        // is read.
        DiagnosticsManager manager = DiagnosticsManager.instance;
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        manager.executor.execute(drained::countDown);
        drained.await(10, java.util.concurrent.TimeUnit.SECONDS);
        List<JSONObject> found = new ArrayList<>();
        // Only each event's "data" object is returned; an event of that name without one throws
        // JSONException.
        for (JSONObject event : manager.readPendingEvents()) if (name.equals(event.optString("name"))) found.add(event.getJSONObject("data"));
        return found;
    }

    LiveTvActivity start() {
        // setup() takes the activity through create, start and resume; the controller is kept for
        // tearDown.
        controller = Robolectric.buildActivity(LiveTvActivity.class).setup();
        return controller.get();
    }

    /** The analytics queue's "live_tv_playback" events, as "event:detail". */
    static List<String> playbackEvents() {
        List<String> events = new ArrayList<>();
        synchronized (AnalyticsQueue.lock) {
            for (AnalyticsEvent e : AnalyticsQueue.queue) {
                Bundle p = e.params;
                // Other event names are skipped; a missing param appears as "null", e.g.
                // "black_video:<media id>" or "compatibility:black_video".
                if (e.name.equals("live_tv_playback")) events.add(p.getString("event") + ":" + p.getString("detail"));
            }
        }
        return events;
    }

    /**
     * The only profile level the test decoder advertises.
     */
    static android.media.MediaCodecInfo.CodecProfileLevel baselineLevel41() {
        android.media.MediaCodecInfo.CodecProfileLevel level = new android.media.MediaCodecInfo.CodecProfileLevel();
        level.profile = android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        return level;
    }

    /** Lets the looper's clock run no faster than the wall clock while Media3's threads load and decode. */
    static void play(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds: 300 × 20 ms = 6 s of looper time, and at least 300 × 50 ms = 15 s of
        // wall time, before failing.
        for (int i = 0; i < 300; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        org.junit.Assert.fail("condition not met");
    }

    /** A TV whose one H.264 decoder is a software codec (Robolectric's codec copies its input). */
    static void avcCodec() {
        // The codec list entry and the shadow decoder share one name, so Media3 both finds the
        // decoder and can create it.
        android.media.MediaFormat avc = new android.media.MediaFormat();
        avc.setString(android.media.MediaFormat.KEY_MIME, "video/avc");
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.avc.decoder").setIsSoftwareOnly(true).setIsHardwareAccelerated(false)
                .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[] {baselineLevel41()})
                        .setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // 64 KiB input and output buffers; each input buffer is copied to the output unchanged.
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("c2.android.avc.decoder",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        // Media3 caches decoder lookups; without clearing, a list cached by an earlier test would
        // hide this codec.
        androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
    }

    /**
     * J53: a channel with H.264 video plays on Media3 and shows its first frame, but nothing draws
     * into the surface (the host's compositor stays black): after 7 dark samples over 8 s the
     * detector's action reports the black picture and hands the stream to LibVLC, with the last
     * picture kept as a still until LibVLC shows its own first frame.
     */
    @Test
    public void blackPictureHandsChannelToLibVlc() throws Exception {
        Files.createDirectories(MEDIA);
        Files.write(MEDIA.resolve("clipnews.ts"), tv.fenreren.android.ui.TsStream.make(500, 0));
        avcCodec();
        Files.write(IPTV.resolve("lists/clips.m3u"), Arrays.asList(
                "#EXTM3U",
                "#EXTINF:-1 group-title=\"UK | News\",Clip News",
                "https://media-one.example/clipnews.ts",
                "#EXTINF:-1 group-title=\"UK | News\",BBC News",
                "https://iptv.example/live/alice/secret/101.ts"));
        source("https://iptv.example/lists/clips.m3u");
        LiveTvActivity a = start();
        // The "UK | News" group puts both channels under GB.
        await("country grid", () -> a.browser.channels.contains("GB"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("GB"), 0);
        a.adapter.getView(rowNames(a).indexOf("Clip News"), null, a.channelList).performClick();
        play(() -> a.renderedVideo);
        assertTrue(a.video == a.platformVideo);
        // Taken before the switch, to match the detail of the black_video event.
        String mediaId = a.pendingMediaId;
        // Robolectric's SystemClock moves only when the main looper idles, so the 8 s check is in
        // looper time.
        long firstFrameAt = android.os.SystemClock.elapsedRealtime();
        await("switch", () -> a.video == a.compatibilityVideo);
        // The detector must not hand over before its 8 s window has passed.
        assertTrue(android.os.SystemClock.elapsedRealtime() - firstFrameAt >= 8000L);
        List<String> events = playbackEvents();
        assertTrue(events.toString(), events.contains("black_video:" + mediaId));
        // The black_video report must come directly before the compatibility switch event.
        assertEquals(events.toString(), events.indexOf("black_video:" + mediaId) + 1, events.indexOf("compatibility:black_video"));
        // The still frame must be held across the switch; it is cleared only once LibVLC has
        // displayed a frame.
        assertNotNull(a.recoveryFrame.frame);
        await("LibVLC's first frame", () -> a.recoveryFrame.frame == null && a.compatibilityVideo.displayedMs > 0);
        assertTrue(a.compatibilityVideo.isPlaying());
    }

    /**
     * Issue 30, J52/J53: the clip is replaced by plain text once Media3 has read it, so LibVLC,
     * handed the black channel, cannot read it; the screen's reloads fail on LibVLC too and its
     * recovery ends in "unavailable" (a reload kept LibVLC's error out of idle, which Media3 refused).
     */
    @Test
    public void unreadableStreamOnLibVlcEndsUnavailable() throws Exception {
        Files.createDirectories(MEDIA);
        Files.write(MEDIA.resolve("textnews.ts"), tv.fenreren.android.ui.TsStream.make(500, 0));
        avcCodec();
        Files.write(IPTV.resolve("lists/text.m3u"), Arrays.asList("#EXTM3U",
                "#EXTINF:-1 group-title=\"UK | News\",Text News", "https://media-one.example/textnews.ts"));
        source("https://iptv.example/lists/text.m3u");
        LiveTvActivity a = start();
        await("country grid", () -> a.browser.channels.contains("GB"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("GB"), 0);
        a.adapter.getView(0, null, a.channelList).performClick();
        // Waits until Media3 is not loading, so it keeps playing what it read while LibVLC later
        // reads the text.
        play(() -> a.renderedVideo && !a.platformVideo.isLoading());
        Files.write(MEDIA.resolve("textnews.ts"), "not a stream".getBytes());
        await("unavailable", () -> LiveTvActivityTest.status(a).equals("Text News is not available right now"));
        // Shows the unavailable status came after a hand-over to LibVLC on a black picture.
        assertTrue(playbackEvents().contains("compatibility:black_video"));
    }

    /**
     * J48/J51: a channel the provider does not have yet (404) goes to a failover; under the
     * replaced lease it plays with video frames, and after 10 s of health the failover's outcome
     * is reported "playing".
     */
    @Test
    public void replayedChannelReportsPlaying() throws Exception {
        avcCodec();
        // The stream must not exist yet, so the first request gets 404 and starts a failover.
        Files.deleteIfExists(IPTV.resolve("lists/late.ts"));
        Files.write(IPTV.resolve("lists/late.m3u"), Arrays.asList("#EXTM3U",
                "#EXTINF:-1 group-title=\"UK | News\",Late News", "https://iptv.example/lists/late.ts"));
        source("https://iptv.example/lists/late.m3u");
        LiveTvActivity a = start();
        await("country grid", () -> a.browser.channels.contains("GB"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("GB"), 0);
        a.adapter.getView(0, null, a.channelList).performClick();
        // The stream only appears once the failover is under way.
        await("failover", () -> a.recoveryTask != null);
        Files.write(IPTV.resolve("lists/late.ts"), tv.fenreren.android.ui.TsStream.make(1000, 0));
        // Up to 400 × 100 ms = 40 s of looper time, enough for the 10 s of health before the
        // outcome is posted.
        for (int i = 0; i < 400 && !LiveTvActivityTest.logged("POST /live-tv/api/v1/failovers/[0-9a-f]{16}/outcome .*\"outcome\":\"playing\".*"); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // On failure the message lists every request seen.
        assertTrue(LiveTvActivityTest.requests().toString(), LiveTvActivityTest.logged("POST /live-tv/api/v1/failovers/[0-9a-f]{16}/outcome .*\"outcome\":\"playing\".*"));
        assertTrue(a.lastVideoFrameAt > 0L);
    }

    /**
     * Item 8: LibVLC (the stand-in) reads the stream it is handed: the provider's channel of MPEG
     * audio and ID3 data plays on it with its audio track and no video (the stand-in reported a
     * fixed H.264 and AAC pair for any address).
     */
    @Test
    public void libVlcReadsTheHandedStream() throws Exception {
        source("https://iptv.example/lists/world.m3u");
        LiveTvActivity a = start();
        await("country grid", () -> a.browser.channels.contains("GB"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("GB"), 0);
        a.adapter.getView(rowNames(a).indexOf("BBC News"), null, a.channelList).performClick();
        await("LibVLC plays", () -> a.video == a.compatibilityVideo && a.video.isPlaying());
        await("stream read", () -> a.compatibilityVideo.totalBytes > 0);
        await("audio track", () -> a.video.getCurrentTracks().isTypeSelected(androidx.media3.common.C.TRACK_TYPE_AUDIO));
        // The stream holds audio and ID3 only, so a selected video track would mean the tracks did
        // not come from the stream.
        org.junit.Assert.assertFalse(a.video.getCurrentTracks().toString(), a.video.getCurrentTracks().isTypeSelected(androidx.media3.common.C.TRACK_TYPE_VIDEO));
    }

    /**
     * Issue 30, J50/J52: a channel the provider's first host no longer has (404) plays on Media3
     * from the lease's second host (alternatives.txt); with no H.264 decoder on Media3 it goes to
     * LibVLC, which is handed the second host's address and plays it.
     */
    @Test
    public void libVlcPlaysFromTheHostMedia3Used() throws Exception {
        // The lease's second host; the stream file exists only there, so iptv.example answers 404.
        Files.write(LiveTvActivityTest.API.resolve("alternatives.txt"), Arrays.asList("media-one.example"));
        Files.createDirectories(MEDIA.resolve("live/alice/secret"));
        Files.write(MEDIA.resolve("live/alice/secret/997.ts"), tv.fenreren.android.ui.TsStream.make(250, 0));
        Files.write(IPTV.resolve("lists/second.m3u"), Arrays.asList("#EXTM3U",
                "#EXTINF:-1 group-title=\"UK | News\",Moved News", "https://iptv.example/live/alice/secret/997.ts"));
        source("https://iptv.example/lists/second.m3u");
        LiveTvActivity a = start();
        await("country grid", () -> a.browser.channels.contains("GB"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("GB"), 0);
        a.adapter.getView(0, null, a.channelList).performClick();
        await("LibVLC plays", () -> a.video == a.compatibilityVideo && a.video.isPlaying());
        // LibVLC must get the address Media3 ended up on, not the playlist's.
        assertEquals("https://media-one.example/live/alice/secret/997.ts", a.streamUrl);
        // Issue 35: closing the screen releases Media3's player as well, which the switch only stopped.
        boolean[] released = {false};
        ((androidx.media3.exoplayer.ExoPlayer) a.platformVideo).addAnalyticsListener(new androidx.media3.exoplayer.analytics.AnalyticsListener() {
            // An array element, so the anonymous listener can set the flag.
            @Override public void onPlayerReleased(EventTime time) { released[0] = true; }
        });
        // Tears down by hand, then clears the controller so @After does not tear down a second
        // time.
        tearDown();
        controller = null;
        // Runs the work left on the main looper before the release is checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(released[0]);
    }

    /**
     * J49: the screen's Media3 player reads through its stream session (LiveTvClient): the
     * channel's host answers 429 once, so the stream comes through the catalogue's proxy (its log
     * shows the tunnel) and plays; the session is the screen's and its route is bound to the proxy.
     */
    @Test
    public void failingDirectStreamMovesToTheProxy() throws Exception {
        // The route taken is the catalogue's (proxy-1) or, where an earlier test's catalogue is still in force, proxy-2.
        List<Path> proxyLogs = Arrays.asList(Paths.get("target/stub-data/proxy-1.relay-host.example/requests.log"),
                Paths.get("target/stub-data/proxy-2.relay-host.example/requests.log"));
        // Only tunnel requests made by this test may count.
        for (Path log : proxyLogs) Files.deleteIfExists(log);
        Files.createDirectories(Paths.get("target/stub-data/relay-host.example"));
        // The catalogue's configuration, listing proxy-1 as the only route.
        Files.write(Paths.get("target/stub-data/relay-host.example/proxy.json"),
                "{\"proxies\":[\"proxy-1.relay-host.example:3128\"],\"live-tv\":true}".getBytes());
        Files.createDirectories(MEDIA);
        Files.write(MEDIA.resolve("proxied.ts"), tv.fenreren.android.ui.TsStream.make(500, 0));
        // Makes the media host answer 429, so the direct request fails and the stream has to move
        // to the proxy.
        Files.write(MEDIA.resolve("proxied.ts.429"), "5".getBytes());
        avcCodec();
        Files.write(IPTV.resolve("lists/proxied.m3u"), Arrays.asList("#EXTM3U",
                "#EXTINF:-1 group-title=\"UK | News\",Proxied News", "https://media-one.example/proxied.ts"));
        source("https://iptv.example/lists/proxied.m3u");
        LiveTvActivity a = start();
        // Without proxy routes the failing stream would have nowhere to move.
        await("country grid and proxy routes", () -> a.browser.channels.contains("GB") && app.proxy.ProxyCatalogue.selectProxies().length > 0);
        app.proxy.ProxyCatalogue.executor.submit(app.proxy.ProxyCatalogue::fetchCatalogue).get();   // its refresh, as scheduled
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("GB"), 0);
        a.adapter.getView(0, null, a.channelList).performClick();
        play(() -> a.renderedVideo);
        List<String> proxied = new ArrayList<>();
        for (Path log : proxyLogs) if (Files.exists(log)) proxied.addAll(Files.readAllLines(log));
        // The CONNECT line shows the stream was tunnelled through the proxy to port 443.
        assertTrue(proxied.toString(), proxied.contains("PROXY_USERNAME CONNECT media-one.example:443"));
        // The session that carried the stream is the screen's own.
        assertNotNull(a.streamSession.connectionFactory.currentSession);
    }

    /**
     * J51: an Xtream source's .m3u8 channel plays as .ts on Media3's TS path (progressive live,
     * under the lease's source), and its first frame stores the channel in the verified-format
     * cache (prefs live_verified_format_v1) for a day.
     */
    @Test
    public void xtreamChannelPlayedAsTsIsVerified() throws Exception {
        Files.createDirectories(MEDIA.resolve("live/alice/secret"));
        Files.write(MEDIA.resolve("live/alice/secret/201.ts"), tv.fenreren.android.ui.TsStream.make(500, 0));
        // The playlist names the channel's .m3u8 address, though only the .ts file exists.
        Files.write(MEDIA.resolve("get.php"), Arrays.asList("#EXTM3U",
                "#EXTINF:-1 group-title=\"UK | News\",Xtream News", "https://media-one.example/live/alice/secret/201.m3u8"));
        avcCodec();
        source("https://media-one.example/get.php?username=alice&password=secret&output=m3u8");
        android.content.SharedPreferences verified = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("live_verified_format_v1", 0);
        LiveTvActivity a = start();
        await("country grid", () -> a.browser.channels.contains("GB"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("GB"), 0);
        a.adapter.getView(0, null, a.channelList).performClick();
        play(() -> a.renderedVideo);
        // The player was handed the .ts address.
        assertEquals("https://media-one.example/live/alice/secret/201.ts", a.streamUrl);
        assertTrue(a.progressiveLive);
        // Keyed by the playlist's .m3u8 address; the value is an expiry in epoch milliseconds.
        long expires = verified.getLong("https://media-one.example/live/alice/secret/201.m3u8", 0L);
        // At least 23 h ahead leaves an hour of slack for the one-day entry.
        assertTrue(expires > System.currentTimeMillis() + 23 * 3_600_000L);
    }

    /** J52: opening Live TV builds LibVLC's font cache once in the background (the warm-up's future is true). */
    @Test
    public void fontCacheWarmedUpOnStart() throws Exception {
        // Cleared so the future checked below is this start's warm-up, not an earlier test's.
        XtreamUtils.sharedCache = null;
        source("https://iptv.example/lists/world.m3u");
        start();
        // Fails with a timeout if the warm-up has not finished within 10 s.
        assertEquals(Boolean.TRUE, XtreamUtils.sharedCache.get(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    /**
     * J54: the lease names a second host of the playlist's provider (alternatives.txt). A channel
     * the provider's first host no longer has (404, the harmless mistake) is started: the start is
     * timed (live_tv_prepare), and its stream comes from the second host (provider_host_fallback).
     * Handed to the DVR with "Record / Pause", the capture's own stream session reports the first
     * host's answer (live_stream_http_failure) and falls back the same way.
     */
    @Test
    public void liveTelemetryOfChannelStartFallbackAndHttpFailure() throws Exception {
        // The manager is a single instance shared across tests; it is made here only if no earlier
        // test made one.
        if (DiagnosticsManager.instance == null) new DiagnosticsManager((tv.fenreren.android.FenreRenApplication) org.robolectric.RuntimeEnvironment.getApplication());
        Files.write(LiveTvActivityTest.API.resolve("alternatives.txt"), Arrays.asList("media-two.example"));
        Path second = Paths.get("target/stub-data/media-two.example/live/alice/secret");
        Files.createDirectories(second);
        // Stored only on media-two, so iptv.example answers 404 for it.
        Files.write(second.resolve("998.ts"), tv.fenreren.android.ui.TsStream.make(250, 0));
        Files.write(IPTV.resolve("lists/moved.m3u"), Arrays.asList(
                "#EXTM3U",
                "#EXTINF:-1 group-title=\"UK | News\",BBC News",
                "https://iptv.example/live/alice/secret/101.ts",
                "#EXTINF:-1 group-title=\"UK | News\",Moved News",
                "https://iptv.example/live/alice/secret/998.ts"));
        source("https://iptv.example/lists/moved.m3u");
        // The store keeps earlier tests' events, so the counts before the start serve as indexes
        // for this test's first new events.
        int prepared = stored("live_tv_prepare").size(), fallbacks = stored("provider_host_fallback").size(), failures = stored("live_stream_http_failure").size();
        LiveTvActivity a = start();
        await("country grid", () -> a.browser.channels.contains("GB"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("GB"), 0);
        a.adapter.getView(rowNames(a).indexOf("Moved News"), null, a.channelList).performClick();
        // await's supplier cannot throw checked exceptions, so those of stored are rethrown as
        // AssertionError.
        await("stream from the second host", () -> {
            try {
                return stored("provider_host_fallback").size() > fallbacks;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        List<JSONObject> prepare = stored("live_tv_prepare");
        // Exactly one prepare event for this start.
        assertEquals(prepared + 1, prepare.size());
        assertEquals("Moved News", prepare.get(prepare.size() - 1).getString("channel_name"));
        assertTrue(prepare.get(prepare.size() - 1).getJSONObject("stages_ms").has("session_and_dispatch"));
        JSONObject fallback = stored("provider_host_fallback").get(fallbacks);
        assertEquals("iptv.example", fallback.getString("from_host"));
        assertEquals("media-two.example", fallback.getString("to_host"));
        assertEquals(404, fallback.getInt("http_status"));

        // Opens the menu action and confirms its dialog, handing the channel to the DVR.
        new LiveTvMenuAction(a.browser.navigator, 4).run();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await("hand-off", () -> LiveTvActivityTest.status(a).equals("Moved News continues in the DVR (paused)"));
        // Robolectric does not run started services, so DvrService is built from the recorded
        // intent.
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        DvrService dvr = Robolectric.buildService(DvrService.class, intent).create().startCommand(0, 1).get();
        await("capture's HTTP failure", () -> {
            try {
                return stored("live_stream_http_failure").size() > failures;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject failure = stored("live_stream_http_failure").get(failures);
        assertEquals(404, failure.getInt("http_status"));
        // The capture's failure is on a segment request to the first host.
        assertEquals("segment", failure.getString("resource_kind"));
        assertEquals("iptv.example", failure.getString("host"));
        await("capture", () -> dvr.capture != null);
    }
}
