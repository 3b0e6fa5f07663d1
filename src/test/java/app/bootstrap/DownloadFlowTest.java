package app.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.media3.exoplayer.offline.DownloadService;
import app.control.Screen;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import media.ContentKind;
import media.MediaItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.downloads.OnDemandDownloadService;

/**
 * J35-J40: from a film's details page, prepare a download (resolve at the content stand-in, the
 * HLS master at the media stand-in answered 429 once), choose one of its two qualities, let the
 * download service run it to completion, list it and remove it. An embed-only title fails softly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadFlowTest {
    static final Path MEDIA = Paths.get("target/stub-data/media-one.example");

    /** Writes a two-quality HLS film: master, one media playlist per quality, two segments each. */
    static void writeStream(String id) throws Exception {
        Path dir = MEDIA.resolve("hls/" + id + "/1080");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("master.m3u8"), "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=4500000,RESOLUTION=1920x1080,CODECS=\"avc1.640028,mp4a.40.2\"\nv1080/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\"\nv720/index.m3u8\n");
        for (String q : new String[] {"v1080", "v720"}) {
            Files.createDirectories(dir.resolve(q));
            Files.writeString(dir.resolve(q + "/index.m3u8"), "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                    + "#EXTINF:6.0,\nseg0.ts\n#EXTINF:6.0,\nseg1.ts\n#EXT-X-ENDLIST\n");
            for (int s = 0; s < 2; s++) Files.write(dir.resolve(q + "/seg" + s + ".ts"), new byte[(q.equals("v720") ? 40_000 : 90_000) + s]);
        }
        Files.writeString(dir.resolve("master.m3u8.429"), "1");        // the media host rate-limits once
        Files.writeString(dir.resolve("v720/seg1.ts.429"), "1");
    }

    static void waitFor(BooleanSupplier done, String what) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        assertTrue(what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")", done.getAsBoolean());
    }

    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The download manager and its cache are per process: a test starts with none. */
    /** The TV is on a validated network (the download manager's default requirement). */
    static void onValidatedNetwork(Application app) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** A device an earlier session left: app language chosen, device prompts decided (no dialog over the screen). */
    static void earlierSession(Application app) {
        app.getSharedPreferences("app_language_v1", 0).edit().putString("selected", "en").commit();
        app.getSharedPreferences("easyvpn_permission", 0).edit().putBoolean("decided", true).commit();
        app.getSharedPreferences("fenreren_settings", 0).edit().putBoolean("default_launcher_offered_v2", true)
                .putBoolean("battery_optimization_offered_v1", true).commit();
    }

    static void resetDownloads() {
        synchronized (MediaDownloads.lock) {
            if (MediaDownloads.downloadManager != null) {
                try {
                    MediaDownloads.downloadManager.release();
                } catch (IllegalArgumentException e) {
                    // its watcher was registered with an earlier test's application
                }
                MediaDownloads.cache.release();
                MediaDownloads.downloadExecutor.shutdownNow();
            }
            MediaDownloads.downloadManager = null;
            MediaDownloads.database = null;
            MediaDownloads.downloads = java.util.Collections.EMPTY_LIST;
            MediaDownloads.lastRefreshTime = -1000L;
        }
        DownloadService.clearDownloadManagerHelpers();
    }

    @Test
    public void downloadAFilmInOneOfTwoQualitiesThenRemoveIt() throws Exception {
        server.StubServers.ensureRunning();
        resetDownloads();
        writeStream("tt0000004");
        Files.deleteIfExists(MEDIA.resolve("requests.log"));
        Application app = RuntimeEnvironment.getApplication();
        onValidatedNetwork(app);
        earlierSession(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A title only the web player plays: the preparation fails and the row goes back to "Download".
        MediaItem embedOnly = new MediaItem("tt0000001", ContentKind.MOVIE, "The Lighthouse Keeper's Daughter", 2019);
        embedOnly.audioLanguage = "en";
        MainActivity.navigateToMedia(activity, Screen.MOVIES, embedOnly);
        waitFor(() -> MainActivity.getSelectedMedia(activity) != embedOnly, "details loaded");   // the page shows the title's details
        DownloadRowView row = (DownloadRowView) activity.rootFrame.findViewWithTag("details-download");
        row.performClick();
        assertEquals("Preparing…", row.label.getText().toString());
        waitFor(() -> "This title can only be watched in the web player".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), "embed refused");
        assertEquals("Download", row.label.getText().toString());
        assertTrue(activity.preparingDownloadIds.isEmpty());

        MediaItem film = new MediaItem("tt0000004", ContentKind.MOVIE, "Night Train to Velda", 2015);
        film.audioLanguage = "de";
        MainActivity.navigateToMedia(activity, Screen.MOVIES, film);
        waitFor(() -> MainActivity.getSelectedMedia(activity) != film, "details loaded");
        String key = DownloadRequest.buildKey(MainActivity.getSelectedMedia(activity), 0, 0);
        DownloadRowView filmRow = (DownloadRowView) activity.rootFrame.findViewWithTag("details-download");
        filmRow.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null, "quality dialog");
        ShadowAlertDialog.getLatestAlertDialog().cancel();                   // closed without a choice: nothing is downloaded
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.preparingDownloadIds.isEmpty());
        assertEquals("Download", filmRow.label.getText().toString());
        ShadowAlertDialog.reset();
        filmRow.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null, "quality dialog again");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> options = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) options.add(item.toString());
        assertEquals("[1080p · 4.5 Mbps, 720p · 2.5 Mbps]", options.toString());
        shadowOf(dialog).clickOnItem(1);

        // The app asks the system to start its download service; the host starts it.
        Intent[] started = new Intent[1];
        waitFor(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedService()) != null, "download service start");
        assertEquals(OnDemandDownloadService.class.getName(), started[0].getComponent().getClassName());
        ServiceController<OnDemandDownloadService> service = Robolectric.buildService(OnDemandDownloadService.class, started[0]).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        Set<String> states = new LinkedHashSet<>();
        waitFor(() -> states.add(filmRow.label.getText().toString()) && false || "Downloaded".equals(filmRow.label.getText().toString()), "download complete");
        System.out.println("row states: " + states);
        assertTrue(states.toString(), states.contains("Preparing…") && states.stream().anyMatch(text -> text.startsWith("Downloading ")));
        String log = new String(Files.readAllBytes(MEDIA.resolve("requests.log")), StandardCharsets.UTF_8);
        System.out.println("media host answers:\n" + log);
        assertTrue(log, log.startsWith("429 /hls/tt0000004/1080/master.m3u8\n") && log.contains("429 /hls/tt0000004/1080/v720/seg1.ts\n")
                && log.contains("200 /hls/tt0000004/1080/v720/seg1.ts\n"));
        assertFalse("only the chosen quality is fetched", log.contains("v1080/seg"));

        // My Downloads lists it; Remove deletes it.
        MainActivity.forwardNavigate(activity, Screen.MY_DOWNLOADS);
        waitFor(() -> activity.rootFrame.findViewWithTag("remove:" + key) != null, "downloads list");
        System.out.println("downloads page: " + texts(activity.pageHost, new ArrayList<>()));
        assertTrue(texts(activity.pageHost, new ArrayList<>()).contains("Night Train to Velda"));
        activity.rootFrame.findViewWithTag("remove:" + key).performClick();
        Intent remove = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.ACTION_REMOVE_DOWNLOAD, remove.getAction());
        service.withIntent(remove).startCommand(0, 2);
        waitFor(() -> texts(activity.pageHost, new ArrayList<>()).contains("No downloads yet"), "list emptied");
        service.destroy();
    }
}
