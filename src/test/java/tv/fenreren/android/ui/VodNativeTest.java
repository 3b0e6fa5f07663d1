package tv.fenreren.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.fenreren.android.ui.VodPlayerTest.await;
import static tv.fenreren.android.ui.VodPlayerTest.find;
import static tv.fenreren.android.ui.VodPlayerTest.idle;
import static tv.fenreren.android.ui.VodPlayerTest.playFromDetails;

import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.control.Screen;
import server.StubServers;
import tv.fenreren.android.MainActivity;

/**
 * J17's direct path and J25: a film whose resolve answers a direct HLS stream (a stand-in H.264 stream
 * the test writes) plays in the native player, whose relay (VodRelay through the loopback engine)
 * fetches it from media-one.example; the decoder chain steps on where the TV has no codec for it.
 * J27/J29: online subtitles applied and cached. J21: the embed page hands a verified source over to the native player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = SurfaceHost.class)
public class VodNativeTest {
    static final Path MEDIA = Paths.get("target/stub-data/media-one.example");

    /** The history the plays saved (e.g. The Lighthouse Keeper's Daughter at 0:01) goes with the test, as in VodPlayerTest. */
    @org.junit.After
    public void forgetHistory() throws Exception {
        new VodPlayerTest().forgetHistory();
    }

    /** Under the TV's native graphics, as the start command runs it: the SurfaceView's Surface is valid there too. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void directStreamPlaysNatively() throws Exception {
        StubServers.ensureRunning();
        SurfaceHost.loadNativeBuffers();
        writeStreamAndCodec();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSharedPreferences("vod_display_v1", 0).edit().putInt("maximum_resolution", 720).apply();
        // Online subtitles are on in German: the player finds them at the OpenSubtitles stand-in.
        activity.getSharedPreferences("vod_subtitles_v2", 0).edit().putBoolean("enabled", true).putString("language", "ger").apply();
        Path subtitles = Paths.get("target/stub-data/dl.opensubtitles.org/0000002/ger");
        Files.createDirectories(subtitles);
        Files.write(subtitles.resolve("Copper.Skies.2021.srt"), "1\n00:00:00,500 --> 00:00:03,000\nKupferhimmel\n\n2\n00:00:03,000 --> 00:00:04,000\nEnde\n\n".getBytes(StandardCharsets.UTF_8));
        View screen = activity.getWindow().getDecorView();
        VodPlayerPane pane = playFromDetails(screen, activity, "Copper Skies");
        await(() -> !pane.loading);
        assertTrue(pane.directPlayback);
        assertEquals(Arrays.asList(1080, 720, 480), new java.util.ArrayList<>(pane.resolutions));
        VideoPlayerView player = pane.playerView;
        assertTrue(player.player instanceof ExoPlayer);
        // The player reads the stream from the relay's loopback address, not from the media host.
        String local = player.player.getCurrentMediaItem().localConfiguration.uri.toString();
        assertTrue(local, local.matches("http://127\\.0\\.0\\.1:\\d+/.+\\.m3u8"));
        // The first decoder (android_software) finds no codec it may use for the video track: the chain
        // goes on to android_native, whose codec renders frames (J25).
        play(() -> player.decoderType == 1 && player.frameRendered && player.controller.cues.size() == 2);
        assertEquals("android_native", player.currentDecoderName());
        assertTrue(player.player.getCurrentTracks().isTypeSelected(2));
        // J27: the German subtitles were found, applied and named in the overlay; J29: kept in the resume cache.
        assertEquals(2, player.controller.cues.size());
        assertEquals("German · Copper.Skies.2021", player.controller.sourceName);
        play(() -> new java.io.File(activity.getCacheDir(), "vod-subtitle-resume-v1/tt0000002-0-0-ger.json").exists());
        assertTrue(log(), log().contains("200 /hls/tt0000002/720/master.m3u8") && log().contains("200 /hls/tt0000002/720/seg1.ts"));
        pane.backButton.performClick();
        idle(300);
        assertNull(activity.playerPane);
        assertEquals(Screen.DETAILS, activity.currentPage);
    }

    /** J16 (issue 26): pausing the activity pauses the native player; picture-in-picture hides the pane's controls. */
    @Test
    public void activityPauseAndPictureInPictureReachThePlayer() throws Exception {
        writeStreamAndCodec();
        VodPlayerPane pane = playCopperSkies();
        VideoPlayerView player = pane.playerView;
        pane.activity.onPictureInPictureModeChanged(true, new android.content.res.Configuration());
        assertTrue(pane.pictureInPicture);
        assertEquals(View.GONE, player.controller.subtitlesButton.getVisibility());
        pane.activity.onPictureInPictureModeChanged(false, new android.content.res.Configuration());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(pane.activity);
        assertTrue(pane.paused);
        assertTrue(player.hostPaused);
        assertTrue(!player.player.getPlayWhenReady());
        pane.backButton.performClick();
        idle(300);
    }

    /** Issue 35: a reload of the playing stream (its session renewed) starts the rebuilt player playing. */
    @Test
    public void aReloadedStreamPlaysOn() throws Exception {
        writeStreamAndCodec();
        VodPlayerPane pane = playCopperSkies();
        VideoPlayerView first = pane.playerView;
        assertTrue(first.player.getPlayWhenReady());
        pane.beginLoad();
        play(() -> pane.playerView != null && pane.playerView != first && pane.playerView.player != null);
        assertTrue(pane.playerView.player.getPlayWhenReady());
        pane.backButton.performClick();
        idle(300);
    }

    /** J25 (issue 26): after a decoder switch the new PlayerView holds the focus the old one had. */
    @Test
    public void decoderSwitchKeepsTheFocusInThePlayer() throws Exception {
        writeStreamAndCodec();
        // A TV has no touchscreen: its window is out of touch mode, as the remote's keys need.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        VodPlayerPane pane = playCopperSkies();
        View decor = pane.activity.getWindow().getDecorView();
        VideoPlayerView player = pane.playerView;
        androidx.media3.ui.PlayerView first = player.playerView;
        assertTrue(String.valueOf(decor.findFocus()), isInside(decor.findFocus(), first));
        // A decoder error: the next decoder of the chain (vlc_software_safe) takes over in a new PlayerView.
        player.reinitPlayer();
        idle(500);
        assertEquals(2, player.decoderType);
        assertTrue(String.valueOf(decor.findFocus()), player.playerView != first && isInside(decor.findFocus(), player.playerView));
        pane.backButton.performClick();
        idle(300);
    }

    /**
     * J18 (issue 26): a segment the media host answers once with 429 through the relay: the native player
     * retries it and plays on, with no "too many requests" error (that one is the web path's).
     */
    @Test
    public void relayRateLimitKeepsNativePlaying() throws Exception {
        writeStreamAndCodec();
        Files.write(MEDIA.resolve("hls/tt0000002/720/seg1.ts.429"), "1".getBytes(StandardCharsets.UTF_8));
        VodPlayerPane pane = playCopperSkies();
        VideoPlayerView player = pane.playerView;
        play(() -> player.player.getCurrentPosition() > 2500);
        assertTrue(log(), log().contains("429 /hls/tt0000002/720/seg1.ts") && log().contains("200 /hls/tt0000002/720/seg1.ts"));
        assertNull(pane.errorPanel);
        assertTrue(pane.sourceLoader.retryDeadline > 0);
        pane.backButton.performClick();
        idle(300);
    }

    /** Copper Skies (its stream written) from its details at 720p, until the native player renders frames past the decoder switch. */
    static VodPlayerPane playCopperSkies() throws Exception {
        StubServers.ensureRunning();
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("app_language_v1", 0).edit().putString("selected", "en").commit();
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("vod_display_v1", 0).edit().putInt("maximum_resolution", 720).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VodPlayerPane pane = playFromDetails(activity.getWindow().getDecorView(), activity, "Copper Skies");
        play(() -> pane.playerView != null && pane.playerView.decoderType == 1 && pane.playerView.frameRendered);
        return pane;
    }

    static boolean isInside(View view, View ancestor) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) if (v == ancestor) return true;
        return false;
    }

    /** Copper Skies' 720p stream (hls/tt0000002/720/master.m3u8, two 2 s segments) and the TV's one H.264 codec. */
    static void writeStreamAndCodec() throws Exception {
        writeStreamAndCodec((in, out) -> out.put(in));
    }

    static void writeStreamAndCodec(org.robolectric.shadows.ShadowMediaCodec.CodecConfig.Codec codec) throws Exception {
        Path stream = MEDIA.resolve("hls/tt0000002/720");
        Files.createDirectories(stream);
        Files.write(stream.resolve("master.m3u8"), ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:2,\nseg0.ts\n#EXTINF:2,\nseg1.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        Files.write(stream.resolve("seg0.ts"), TsStream.make(50, 0));
        Files.write(stream.resolve("seg1.ts"), TsStream.make(50, 180000));
        Files.deleteIfExists(MEDIA.resolve("requests.log"));
        // The TV decodes H.264 with a software codec only (Robolectric's codec copies its input).
        android.media.MediaFormat avc = new android.media.MediaFormat();
        avc.setString(android.media.MediaFormat.KEY_MIME, "video/avc");
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.avc.decoder").setIsSoftwareOnly(true).setIsHardwareAccelerated(false)
                .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("c2.android.avc.decoder",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, codec));
        // Media3 keeps the codec lists it found in a static cache: an earlier test's (empty) one goes.
        androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
    }

    /**
     * Issue 9's last step (J25): android_software finds no codec it may use (as above) and the TV's
     * H.264 codec fails on the first picture under android_native; the chain goes on to
     * vlc_software_safe, LibVLC (the stand-in renderer) through the app's Media3-facing
     * LiveVlcPlayer, which plays the relay's stream.
     */
    @Test
    public void failingNativeDecodersFallThroughToLibVlc() throws Exception {
        StubServers.ensureRunning();
        writeStreamAndCodec((in, out) -> {
            throw new IllegalStateException("decoder fault");
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSharedPreferences("vod_display_v1", 0).edit().putInt("maximum_resolution", 720).apply();
        for (int i = 0; i < 50 && app.control.AnalyticsQueue.delivering; i++) Thread.sleep(100);
        synchronized (app.control.AnalyticsQueue.lock) {
            app.control.AnalyticsQueue.appContext = null;               // no delivery: read the queue
            app.control.AnalyticsQueue.queue.clear();
        }
        VodPlayerPane pane = playFromDetails(activity.getWindow().getDecorView(), activity, "Copper Skies");
        VideoPlayerView[] seen = {null};
        play(() -> {
            if (pane.playerView != null) seen[0] = pane.playerView;
            return seen[0] != null && seen[0].decoderType == 2 && seen[0].frameRendered;
        });
        VideoPlayerView player = seen[0];
        assertEquals("vlc_software_safe", player.currentDecoderName());
        // After the player opened, each step of the chain started one playback attempt of the same
        // media: android_software, android_native, then vlc_software_safe, whose attempt plays.
        java.util.List<String> attempts = new java.util.ArrayList<>();
        String last = null;
        boolean opened = false;
        synchronized (app.control.AnalyticsQueue.lock) {
            for (app.control.AnalyticsEvent e : app.control.AnalyticsQueue.queue) {
                opened |= e.name.equals("player_opened");
                if (opened && e.name.equals("video_request")) attempts.add(e.params.getString("playback_attempt_id"));
                if (e.name.startsWith("video_")) last = e.name + ":" + e.params.getString("playback_attempt_id");
            }
        }
        assertEquals(3, attempts.size());
        assertEquals("video_play:" + attempts.get(2), last);
        tv.fenreren.android.livetv.LiveVlcPlayer vlc = (tv.fenreren.android.livetv.LiveVlcPlayer) player.player;
        assertTrue(vlc.isPlaying());
        // LibVLC opened the relay's loopback address with the safe software options.
        assertTrue(vlc.media.getUri().toString(), vlc.media.getUri().toString().matches("http://127\\.0\\.0\\.1:\\d+/.+\\.m3u8"));
        assertTrue(vlc.libVlc.getOptions().contains("--no-avcodec-dr"));
        assertTrue(vlc.media.getOptions().contains(":codec=avcodec,all"));
        pane.backButton.performClick();
        idle(300);
    }

    @Test
    public void pageHandsNativeDecodeOver() throws Exception {
        StubServers.ensureRunning();
        writeStreamAndCodec();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        VodPlayerPane pane = playFromDetails(screen, activity, "The Lighthouse Keeper's Daughter");
        await(() -> !pane.loading);
        assertNull(pane.playerView);
        PlayerDiagnosticsBridge bridge = pane.playbackTracker;
        bridge.onLoadStarted("https://vidsrc.ir/embed/movie/tt0000001");
        // J21: the page asks for native decode of a verified source with a good token: the native player takes it.
        VodPlayerTest.Page page = new VodPlayerTest.Page();
        String request = "{\"kind\":\"native_decode_request\",\"token\":\"%s\",\"reason\":\"verified_source\",\"mime\":\"application/vnd.apple.mpegurl\","
                + "\"url\":\"https://media-one.example/hls/tt0000002/720/master.m3u8\",\"position_ms\":1000,\"document_generation\":" + bridge.generation + "}";
        VodPlayerTest.post(pane.webView, "FenreRenDiagnostics", String.format(request, "tok1"), page);
        assertEquals("{\"kind\":\"native_decode_reply\",\"token\":\"tok1\",\"accepted\":true}", page.received.get(0));
        VideoPlayerView player = pane.playerView;
        assertEquals(View.GONE, pane.webView.getVisibility());
        play(() -> player.frameRendered);
        // Once handed over, a second request is refused.
        VodPlayerTest.post(pane.webView, "FenreRenDiagnostics", String.format(request, "tok2"), page);
        assertEquals("{\"kind\":\"native_decode_reply\",\"token\":\"tok2\",\"accepted\":false}", page.received.get(1));
        pane.backButton.performClick();
        idle(300);
    }

    /**
     * Lets the looper's clock run no faster than the wall clock while the player's threads work, so
     * that a busy host doesn't look like a stalled playback clock to the player's watchdogs.
     */
    static void play(VodPlayerTest.Condition condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle(20);
            if (condition.holds()) return;
            Thread.sleep(50);
        }
        org.junit.Assert.fail("condition not met");
    }

    static String log() {
        try {
            return new String(Files.readAllBytes(MEDIA.resolve("requests.log")), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
