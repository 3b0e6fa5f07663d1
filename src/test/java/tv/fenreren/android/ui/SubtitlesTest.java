package tv.fenreren.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.proxy.HttpStatusException2;
import server.StubServers;

/**
 * J28: online subtitles searched and downloaded at the OpenSubtitles stand-in (S6) over files the
 * test writes (SRT, gzip, UTF-16 VTT); J29: the subtitle resume cache and its limits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubtitlesTest {
    static final Path DL = Paths.get("target/stub-data/dl.opensubtitles.org");

    static final String SRT = "1\n00:00:01,000 --> 00:00:03,500\n<i>Wer ist da?</i>\n\n"
            + "2\n00:00:04,000 --> 00:00:06,000\nDer Leuchtturm &amp; das Meer\n\n"
            + "3\n00:00:07,000 --> 00:00:05,000\nRückwärts (verworfen)\n\n";

    @Test
    public void searchAndDownloadFilmAndEpisode() throws Exception {
        StubServers.ensureRunning();
        write("0000001/ger/Lighthouse.Keeper.2019.srt", SRT.getBytes(StandardCharsets.UTF_8));
        write("0000001/ger/Lighthouse.Keeper.2019.WEB.DL.Extended.Cut.srt.gz", gzip(SRT + "4\n00:00:08,000 --> 00:00:09,000\nEnde\n\n"));
        write("0000001/ger/bad-Lighthouse.srt", SRT.getBytes(StandardCharsets.UTF_8));   // flagged bad: left out
        write("0000001/ger/notes.txt", "no subtitle".getBytes(StandardCharsets.UTF_8));  // not a subtitle file
        byte[] vtt = "WEBVTT\n\n00:01.000 --> 00:02.000\nWho's there?\n\n".getBytes(StandardCharsets.UTF_16LE);
        byte[] utf16 = new byte[vtt.length + 2];
        utf16[0] = (byte) 0xFF;
        utf16[1] = (byte) 0xFE;
        System.arraycopy(vtt, 0, utf16, 2, vtt.length);
        write("0000006/eng/s2e3/Harbour.Lights.S02E03.vtt", utf16);
        write("0000006/eng/s2e4/Harbour.Lights.S02E04.srt", SRT.getBytes(StandardCharsets.UTF_8));

        OpenSubtitlesClient client = new OpenSubtitlesClient();
        List<DownloadItem> film = client.searchSubtitles("tt0000001", "ger", 0, 0);
        // The most downloaded (here: the larger, plain) file comes first.
        assertEquals(2, film.size());
        assertEquals("German · Lighthouse.Keeper.2019", film.get(0).name);
        List<SubtitleCue> cues = (List<SubtitleCue>) client.fetch(film.get(1).fileId, new PlayerCallbacks(7, film.get(1)));
        assertEquals(3, cues.size());                                  // the cue that ends before it starts is dropped
        assertEquals("Wer ist da?", cues.get(0).text);
        assertEquals("Der Leuchtturm & das Meer", cues.get(1).text);
        assertEquals(4000L, cues.get(1).startMs);

        List<DownloadItem> episode = client.searchSubtitles("tt0000006", "eng", 2, 3);
        assertEquals(1, episode.size());
        List<SubtitleCue> vttCues = (List<SubtitleCue>) client.fetch(episode.get(0).fileId, new PlayerCallbacks(7, episode.get(0)));
        assertEquals("Who's there?", vttCues.get(0).text);
        assertEquals(1000L, vttCues.get(0).startMs);
        assertTrue(client.searchSubtitles("tt0000006", "eng", 1, 1).isEmpty());

        try {                                                           // a malformed id never reaches the service
            client.searchSubtitles("tt12", "eng", 0, 0);
            fail();
        } catch (IOException e) {
            assertEquals("Invalid subtitle lookup", e.getMessage());
        }
        try {                                                           // a link off the two hosts is refused
            client.fetch("https://media-one.example/x.srt", new PlayerCallbacks(7, film.get(0)));
            fail();
        } catch (IOException e) {
            assertEquals("Unsupported subtitle host", e.getMessage());
        }
        try {                                                           // a removed file answers 404
            client.fetch("https://dl.opensubtitles.org/0000001/ger/gone.srt", new PlayerCallbacks(7, film.get(0)));
            fail();
        } catch (HttpStatusException2 e) {
            assertEquals(404, e.statusCode);
        }
        client.close();
    }

    @Test
    public void resumeCacheKeepsTheNewestFortyWithinThirtyDays() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SubtitleResumeCache cache = new SubtitleResumeCache(activity);
        List<SubtitleCue> cues = new ArrayList<>();
        cues.add(new SubtitleCue(1000, 2000, "Hello"));
        cues.add(new SubtitleCue(2500, 4000, "again"));
        cache.saveSubtitles("tt0000001", 0, 0, "ger", "German · Lighthouse", cues);
        File first = cache.fileFor("tt0000001", "ger", 0, 0);
        String saved = new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8);
        assertEquals("{\"label\":\"German · Lighthouse\",\"cues\":[[1000,2000,\"Hello\"],[2500,4000,\"again\"]]}", saved);
        // A key that could leave the folder, or no cues, stores nothing.
        assertNull(cache.fileFor("../tt0000001", "ger", 0, 0));
        cache.saveSubtitles("tt0000002", 0, 0, "ger", "empty", new ArrayList<>());
        assertFalse(cache.fileFor("tt0000002", "ger", 0, 0).exists());
        // A file older than thirty days goes at the next save; past forty files the oldest go.
        first.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        for (int episode = 1; episode <= 41; episode++) {
            cache.saveSubtitles("tt0000006", 1, episode, "eng", "S1E" + episode, cues);
            cache.fileFor("tt0000006", "eng", 1, episode).setLastModified(System.currentTimeMillis() - (41 - episode) * 1000L);
        }
        assertFalse(first.exists());
        cache.saveSubtitles("tt0000007", 1, 1, "eng", "newest", cues);
        assertEquals(40, cache.cacheDir.listFiles().length);
        assertFalse(cache.fileFor("tt0000006", "eng", 1, 1).exists());
        assertFalse(cache.fileFor("tt0000006", "eng", 1, 2).exists());
        assertTrue(cache.fileFor("tt0000006", "eng", 1, 3).exists());
    }

    static void write(String name, byte[] body) throws IOException {
        Path file = DL.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, body);
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
