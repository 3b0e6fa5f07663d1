package tv.fenreren.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.fenreren.android.ui.VodNativeTest.MEDIA;
import static tv.fenreren.android.ui.VodNativeTest.play;
import static tv.fenreren.android.ui.VodPlayerTest.await;
import static tv.fenreren.android.ui.VodPlayerTest.idle;
import static tv.fenreren.android.ui.VodPlayerTest.playFromDetails;

import android.app.AlertDialog;
import android.view.View;

import androidx.media3.common.Player;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.StubServers;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.R;

/**
 * J27: the native player's overlay. Quality (the source's resolutions, or the stream's own
 * variants with Auto), fit/fill size, ±0.5 s subtitle timing, and a failed subtitle download's
 * error dialog whose Retry fetches it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = SurfaceHost.class)
public class VodOverlayTest {
    /**
     * Cue 1 runs 0.5–3.0 s and cue 2 runs 3.0–4.0 s. At 2.7 s a −0.5 s shift reads the file at 3.2
     * s, so cue 2 shows; a +0.5 s shift reads it at 2.2 s, so cue 1 shows.
     */
    static final String SRT = "1\n00:00:00,500 --> 00:00:03,000\nKupferhimmel\n\n2\n00:00:03,000 --> 00:00:04,000\nEnde\n\n";

    @Test
    public void qualitySizeAndSubtitleTiming() throws Exception {
        StubServers.ensureRunning();
        VodNativeTest.writeStreamAndCodec();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 720p cap and fit are stored before the pane opens, so the pane and overlay start
        // from them.
        activity.getSharedPreferences("vod_display_v1", 0).edit().putInt("maximum_resolution", 720).putBoolean("fill", false).apply();
        activity.getSharedPreferences("vod_subtitles_v2", 0).edit().putBoolean("enabled", true).putString("language", "ger").apply();
        // The stub subtitle host serves files from this folder, laid out by title number and
        // language. It matches the stored "ger".
        Path subtitles = Paths.get("target/stub-data/dl.opensubtitles.org/0000002/ger");
        Files.createDirectories(subtitles);
        Files.write(subtitles.resolve("Copper.Skies.2021.srt"), SRT.getBytes(StandardCharsets.UTF_8));
        View screen = activity.getWindow().getDecorView();
        VodPlayerPane pane = playFromDetails(screen, activity, "Copper Skies");
        await(() -> !pane.loading);
        VideoPlayerView player = pane.playerView;
        NativeSubtitleController overlay = player.controller;
        // Waits for both the first frame and both SRT cues, so the timing checks below have cues
        // to show.
        play(() -> player.frameRendered && overlay.cues.size() == 2);

        // Quality: the source offers 1080p, 720p and 480p; the stored 720p cap is checked.
        overlay.qualityButton.performClick();
        AlertDialog quality = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("1080p", "720p", "480p"), items(quality));
        // Position 1 is 720p, the stored cap, not the top entry.
        assertEquals(1, quality.getListView().getCheckedItemPosition());
        quality.dismiss();

        // Size: fit becomes fill, stored for both players, and the pane keeps it.
        assertEquals(activity.getString(R.string.vod_size_fit), overlay.sizeButton.getText().toString());
        overlay.sizeButton.performClick();
        // 4 is Media3's RESIZE_MODE_ZOOM: fill crops the picture to the view rather than letting
        // it box.
        assertEquals(4, overlay.playerView.getResizeMode());
        assertEquals(activity.getString(R.string.vod_size_fill), overlay.sizeButton.getText().toString());
        assertTrue(activity.getSharedPreferences("vod_display_v1", 0).getBoolean("fill", false));
        assertTrue(pane.fillVideo);

        // Timing: at 2.7 s the first cue shows; 0.5 s earlier shows the next one, later the first again.
        player.player.setPlayWhenReady(false);
        player.player.seekTo(2700);
        play(() -> player.player.getCurrentPosition() == 2700 && "Kupferhimmel".equals(overlay.timingNote));
        overlay.subtitlesButton.performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Subtitles · German · Copper.Skies.2021", Shadows.shadowOf(menu).getTitle().toString());
        Shadows.shadowOf(menu).clickOnItem(items(menu).indexOf(activity.getString(R.string.native_sub_timing)));
        assertEquals("Timing · +0.0 s", title());
        // Timing dialog items: 0 is −0.5 s, 1 is +0.5 s, 2 resets to zero.
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("Timing · -0.5 s", title());
        // Lets the looper run so the overlay shows the cue for the new offset.
        idle(300);
        assertEquals("Ende", overlay.timingNote);
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // Two steps of +0.5 s from −0.5 s: the first reaches 0, the second +0.5 s.
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("Timing · +0.5 s", title());
        idle(300);
        assertEquals("Kupferhimmel", overlay.timingNote);
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("Timing · +0.0 s", title());
        assertEquals(0L, overlay.timingOffsetMs);
        ShadowDialog.getLatestDialog().dismiss();
        // Closes the pane and lets the close run, so the player does not outlive the test.
        pane.backButton.performClick();
        idle(300);
    }

    /**
     * The web player's page (first film) hands the stream of the second film's folder to the native
     * player, as a verified source's native-decode request does.
     */
    static VodPlayerPane handOver(MainActivity activity, String playlist) throws Exception {
        View screen = activity.getWindow().getDecorView();
        VodPlayerPane pane = playFromDetails(screen, activity, "The Lighthouse Keeper's Daughter");
        await(() -> !pane.loading);
        PlayerDiagnosticsBridge bridge = pane.playbackTracker;
        // Starts the document generation the request below quotes.
        bridge.onLoadStarted("https://vidsrc.ir/embed/movie/tt0000001");
        VodPlayerTest.post(pane.webView, "FenreRenDiagnostics", "{\"kind\":\"native_decode_request\",\"token\":\"tok1\",\"reason\":\"verified_source\","
                + "\"mime\":\"application/vnd.apple.mpegurl\",\"url\":\"https://media-one.example/hls/tt0000002/" + playlist + "\",\"position_ms\":0,"
                + "\"document_generation\":" + bridge.generation + "}", new VodPlayerTest.Page());
        return pane;
    }

    @Test
    public void streamVariantsWithAutoAndSubtitleRetry() throws Exception {
        StubServers.ensureRunning();
        VodNativeTest.writeStreamAndCodec();
        // The TV's H.264 codec takes Baseline pictures up to 1920x1080; the stream comes in two variants (the
        // same pictures, announced as 720p and 480p).
        org.robolectric.shadows.ShadowMediaCodecList.reset();
        SurfaceHost.addH264Decoder();
        androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
        Path low = MEDIA.resolve("hls/tt0000002/480");
        Files.createDirectories(low);
        // The 480 variant is a copy of the 720 files: the same pictures under a second resolution.
        for (String file : new String[] {"master.m3u8", "seg0.ts", "seg1.ts"}) {
            Files.copy(MEDIA.resolve("hls/tt0000002/720/" + file), low.resolve(file), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // BANDWIDTH is shown in Mbps with one decimal: 1500000 becomes "1.5 Mbps", 800000 becomes
        // "0.8 Mbps".
        Files.write(MEDIA.resolve("hls/tt0000002/variants.m3u8"), ("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720\n720/master.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=854x480\n480/master.m3u8\n").getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Subtitles start off, so the two cues awaited at the end come from the picked file.
        activity.getSharedPreferences("vod_subtitles_v2", 0).edit().putBoolean("enabled", false).putString("language", "eng").apply();
        VodPlayerPane pane = handOver(activity, "variants.m3u8");
        VideoPlayerView player = pane.playerView;
        NativeSubtitleController overlay = player.controller;
        play(() -> player.frameRendered);

        // Quality: the stream's two variants, with Auto first; picking 480p pins it, Auto frees it.
        overlay.qualityButton.performClick();
        AlertDialog quality = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> labels = items(quality);
        assertEquals(activity.getString(R.string.native_quality_auto), labels.get(0));
        assertEquals(Arrays.asList("720p · 1.5 Mbps", "480p · 0.8 Mbps"),
                Arrays.asList(labels.get(1).replace("\u2713  ", ""), labels.get(2).replace("\u2713  ", "")));
        // Item 2 is the second variant, since Auto sits at 0. Its override pins track index 1, the
        // 480p entry of the master playlist.
        Shadows.shadowOf(quality).clickOnItem(2);
        Player exo = player.player;
        assertEquals(1, exo.getTrackSelectionParameters().overrides.size());
        assertEquals(Arrays.asList(1), exo.getTrackSelectionParameters().overrides.values().iterator().next().trackIndices);
        overlay.qualityButton.performClick();
        assertTrue(items((AlertDialog) ShadowDialog.getLatestDialog()).get(2).startsWith("\u2713"));
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Auto clears every override rather than pinning the first variant.
        assertTrue(exo.getTrackSelectionParameters().overrides.isEmpty());

        // Subtitles: an online search lists the title's file; it is gone when picked (404): the
        // error dialog offers Retry, which fetches it again once it is back.
        Path subtitles = Paths.get("target/stub-data/dl.opensubtitles.org/0000001/eng");
        Files.createDirectories(subtitles);
        Path file = subtitles.resolve("Lighthouse.Keeper.2019.srt");
        Files.write(file, SRT.getBytes(StandardCharsets.UTF_8));
        overlay.subtitlesButton.performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        Shadows.shadowOf(menu).clickOnItem(items(menu).indexOf(activity.getString(R.string.native_sub_search)));
        // Polls until the search results dialog is up and lists the file.
        play(() -> "Subtitles".equals(title()) && indexOf((AlertDialog) ShadowDialog.getLatestDialog(), "Lighthouse.Keeper.2019") >= 0);
        // Removed after it is listed, so picking it gets a 404 and the error dialog.
        Files.delete(file);
        AlertDialog results = (AlertDialog) ShadowDialog.getLatestDialog();
        Shadows.shadowOf(results).clickOnItem(indexOf(results, "Lighthouse.Keeper.2019"));
        // String.valueOf keeps the poll from failing while the latest dialog still has no message.
        play(() -> activity.getString(R.string.native_sub_error).equals(String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        // Written back before Retry, so the second fetch finds it.
        Files.write(file, SRT.getBytes(StandardCharsets.UTF_8));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.native_sub_retry), error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        play(() -> overlay.cues.size() == 2);
        assertTrue(overlay.sourceName, overlay.sourceName.endsWith("Lighthouse.Keeper.2019"));
        pane.backButton.performClick();
        idle(300);
    }

    /**
     * J30: the player's own settings popup (Media3's PlayerControlView, the library side of
     * DialogActionClickListener kind 1) lists the stream's audio languages; picking one selects it.
     */
    @Test
    public void settingsPopupPicksTheAudioLanguage() throws Exception {
        StubServers.ensureRunning();
        VodNativeTest.writeStreamAndCodec();
        // The TV also decodes AAC; the stream offers English and German audio (AAC, 2 s each).
        android.media.MediaFormat aac = new android.media.MediaFormat();
        aac.setString(android.media.MediaFormat.KEY_MIME, "audio/mp4a-latm");
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.aac.decoder").setIsSoftwareOnly(true).setIsHardwareAccelerated(false)
                .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac)
                        .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("c2.android.aac.decoder",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
        Path audio = MEDIA.resolve("hls/tt0000002/audio");
        Files.createDirectories(audio);
        java.io.ByteArrayOutputStream adts = new java.io.ByteArrayOutputStream();
        // Both languages get the same bytes, so only the playlist's LANGUAGE tells the tracks
        // apart.
        for (int i = 0; i < 86; i++) {
            adts.write(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x01, (byte) 0xFF, (byte) 0xFC, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        for (String language : new String[] {"en", "de"}) {
            Files.write(audio.resolve(language + ".aac"), adts.toByteArray());
            Files.write(audio.resolve(language + ".m3u8"), ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:2,\n"
                    + language + ".aac\n#EXTINF:2,\n" + language + ".aac\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        }
        // One video variant whose AUDIO group holds both renditions; English is the DEFAULT.
        Files.write(MEDIA.resolve("hls/tt0000002/languages.m3u8"), ("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,URI=\"audio/en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Deutsch\",LANGUAGE=\"de\",AUTOSELECT=YES,URI=\"audio/de.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,CODECS=\"avc1.42001e,mp4a.40.2\",AUDIO=\"aud\"\n720/master.m3u8\n").getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VodPlayerPane pane = handOver(activity, "languages.m3u8");
        VideoPlayerView player = pane.playerView;
        // Track type 1 is audio: waits until the audio tracks are known, so the settings list has
        // an audio row.
        play(() -> player.player.getCurrentTracks().isTypeSupported(1));
        Player exo = player.player;
        // The settings button, then its audio row, then German.
        player.playerView.showController();
        player.playerView.findViewById(androidx.media3.ui.R.id.exo_settings).performClick();
        idle(100);
        // Reads private fields of PlayerView and PlayerControlView by name, so a Media3 renaming
        // of either field breaks this test.
        Object controls = VodPlayerTest.field(androidx.media3.ui.PlayerView.class, "controller").get(player.playerView);
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView)
                VodPlayerTest.field(androidx.media3.ui.PlayerControlView.class, "settingsView").get(controls);
        // The popup window is not laid out here, and the RecyclerView creates no rows until it is
        // measured and laid out.
        layout(list);
        assertEquals(Arrays.asList("Speed", "Normal", "Audio", "Auto"), texts(list));
        click(list, activity.getString(androidx.media3.ui.R.string.exo_track_selection_title_audio));
        idle(100);
        layout(list);
        // The rows show the language from LANGUAGE ("German"), not the playlist NAME "Deutsch".
        assertEquals(Arrays.asList("Auto", "English", "German"), texts(list));
        click(list, "German");
        idle(100);
        androidx.media3.common.TrackSelectionOverride override = exo.getTrackSelectionParameters().overrides.values().iterator().next();
        // Type 1 is audio. The picked index points at the "de" format of the group.
        assertEquals(1, override.getType());
        assertEquals("de", override.mediaTrackGroup.getFormat(override.trackIndices.get(0)).language);
        // The settings list names the chosen audio from now on.
        player.playerView.findViewById(androidx.media3.ui.R.id.exo_settings).performClick();
        idle(100);
        layout(list);
        assertEquals(Arrays.asList("Speed", "Normal", "Audio", "German"), texts(list));
        pane.backButton.performClick();
        idle(300);
    }

    /**
     * Depth-first: the texts of every TextView under view, in layout order.
     */
    static List<String> texts(View view) {
        List<String> found = new java.util.ArrayList<>();
        if (view instanceof android.widget.TextView) found.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) found.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** Lays the popup's list out as the popup window would. */
    static void layout(View list) {
        // 600 px wide exactly and at most 400 px high. Rows beyond that height are not laid out,
        // so the lists checked must fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 600, list.getMeasuredHeight());
    }

    /** Clicks the row of the list that shows text. */
    static void click(android.view.ViewGroup list, String text) {
        // Only the list's direct children are compared, each by any text inside it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        org.junit.Assert.fail(text + " not in " + texts(list));
    }

    /** The first item of the dialog's list that ends with text, or -1. */
    static int indexOf(AlertDialog dialog, String text) {
        List<String> labels = items(dialog);
        for (int i = 0; i < labels.size(); i++) if (labels.get(i).endsWith(text)) return i;
        return -1;
    }

    static String title() {
        CharSequence title = Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle();
        // An untitled dialog gives "", so polling conditions can compare it without a null check.
        return title == null ? "" : title.toString();
    }

    static List<String> items(AlertDialog dialog) {
        List<String> labels = new java.util.ArrayList<>();
        // A message-only dialog has no list; it yields no items.
        if (dialog.getListView() == null) return labels;
        for (CharSequence item : Shadows.shadowOf(dialog).getItems()) labels.add(item.toString());
        return labels;
    }
}
