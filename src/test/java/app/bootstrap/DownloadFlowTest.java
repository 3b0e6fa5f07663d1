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
    /**
     * The media host serves files from this directory. The tests also read requests.log here,
     * which lists each answered path with its status.
     */
    static final Path MEDIA = Paths.get("target/stub-data/media-one.example");

    /** Writes a two-quality HLS film: master, one media playlist per quality, two 2 s H.264 segments each. */
    static void writeStream(String id) throws Exception {
        // Both qualities sit under a "1080" directory. J37 asserts the stored item's URI ends in
        // /1080/master.m3u8.
        Path dir = MEDIA.resolve("hls/" + id + "/1080");
        Files.createDirectories(dir);
        // The BANDWIDTH values become the dialog labels "4.5 Mbps" and "2.5 Mbps", and the
        // 2_500_000 bitrate checked for the 720p copy.
        Files.writeString(dir.resolve("master.m3u8"), "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=4500000,RESOLUTION=1920x1080,CODECS=\"avc1.42001e\"\nv1080/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,CODECS=\"avc1.42001e\"\nv720/index.m3u8\n");
        for (String q : new String[] {"v1080", "v720"}) {
            Files.createDirectories(dir.resolve(q));
            Files.writeString(dir.resolve(q + "/index.m3u8"), "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                    + "#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n");
            for (int s = 0; s < 2; s++) Files.write(dir.resolve(q + "/seg" + s + ".ts"), tv.fenreren.android.ui.TsStream.make(50, s * 180_000L));
        }
        // The master and the 720p second segment are each answered 429 before 200. The main test
        // expects both answers in requests.log.
        Files.writeString(dir.resolve("master.m3u8.429"), "1");        // the media host rate-limits once
        Files.writeString(dir.resolve("v720/seg1.ts.429"), "1");
    }

    /**
     * This runs at most 300 rounds. Each round advances the main looper 100 ms and sleeps 30 ms of
     * real time so background download and HTTP threads progress: about 30 s looper time and at
     * least 9 s real time.
     */
    static void waitFor(BooleanSupplier done, String what) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        // The latest toast is put in the failure message because the app reports most refusals
        // that way.
        assertTrue(what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")", done.getAsBoolean());
    }

    /**
     * Collects every TextView's text depth-first, nested groups included, and returns out for
     * chaining.
     */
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
        // INTERNET alone is not enough; the network must also be VALIDATED before downloads are
        // allowed to start.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** A device an earlier session left: app language chosen, device prompts decided (no dialog over the screen). */
    static void earlierSession(Application app) {
        // commit writes synchronously, so these values are stored before the activity reads them.
        // The file and key names must match the app's, or its prompts reappear as dialogs over the
        // screen.
        app.getSharedPreferences("app_language_v1", 0).edit().putString("selected", "en").commit();
        app.getSharedPreferences("easyvpn_permission", 0).edit().putBoolean("decided", true).commit();
        app.getSharedPreferences("fenreren_settings", 0).edit().putBoolean("default_launcher_offered_v2", true)
                .putBoolean("battery_optimization_offered_v1", true).commit();
    }

    /**
     * These statics outlive each Robolectric test in one process. They are released and cleared
     * under the same lock the app uses, so the next test builds a fresh manager.
     */
    static void resetDownloads() {
        synchronized (MediaDownloads.lock) {
            if (MediaDownloads.downloadManager != null) {
                try {
                    MediaDownloads.downloadManager.release();
                } catch (IllegalArgumentException e) {
                    // its watcher was registered with an earlier test's application
                }
                // Releasing the cache lets a new cache open the same folder; Media3 refuses a
                // second cache instance on a folder still in use.
                MediaDownloads.cache.release();
                MediaDownloads.downloadExecutor.shutdownNow();
            }
            MediaDownloads.downloadManager = null;
            MediaDownloads.database = null;
            MediaDownloads.downloads = java.util.Collections.EMPTY_LIST;
            MediaDownloads.lastRefreshTime = -1000L;
        }
        // DownloadService keeps a static helper per service class that holds the old manager;
        // clearing it lets the next service bind the new one.
        DownloadService.clearDownloadManagerHelpers();
    }

    /** MainActivity as a user starts it after an earlier session (network validated), with no downloads yet. */
    static MainActivity start() throws Exception {
        // Order matters here. The servers must be up and downloads reset before the activity is
        // built, and the preferences and network must be in place before setup() runs.
        server.StubServers.ensureRunning();
        resetDownloads();
        Application app = RuntimeEnvironment.getApplication();
        earlierSession(app);
        onValidatedNetwork(app);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the details page of a title in its audio language. */
    static void details(MainActivity activity, String id, ContentKind kind, String title, String language) throws Exception {
        MediaItem item = new MediaItem(id, kind, title, 2015);
        item.audioLanguage = language;
        MainActivity.navigateToMedia(activity, kind == ContentKind.MOVIE ? Screen.MOVIES : Screen.TV_SHOWS, item);
        // This compares by identity: the wait ends once the selected media is any object other
        // than the one passed in.
        waitFor(() -> MainActivity.getSelectedMedia(activity) != item, "details loaded");
    }

    /** Presses the download row with that tag, picks quality `which` and starts the service as Android would. */
    static ServiceController<OnDemandDownloadService> download(MainActivity activity, String tag, int which) throws Exception {
        // Cleared so the latest dialog is the one this click opens, not one left by an earlier
        // step.
        ShadowAlertDialog.reset();
        waitFor(() -> activity.rootFrame.findViewWithTag(tag) != null, "row " + tag);
        activity.rootFrame.findViewWithTag(tag).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null, "quality dialog");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        Intent[] started = new Intent[1];
        // getNextStartedService removes the intent from the queue, so it is kept in started[0] and
        // not polled again. Robolectric does not run started services, so the test builds the
        // service itself.
        waitFor(() -> started[0] != null || (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null, "download service start");
        // startCommand(0, 1) uses flags 0 and start id 1. A later command on the same service uses
        // id 2.
        return Robolectric.buildService(OnDemandDownloadService.class, started[0]).create().startCommand(0, 1);
    }

    static String label(MainActivity activity, String tag) {
        return ((DownloadRowView) activity.rootFrame.findViewWithTag(tag)).label.getText().toString();
    }

    /** J37: once downloaded, the row (pressed seconds later) plays the stored 720p copy, with nothing fetched from the media host. */
    @Test
    @Config(shadows = tv.fenreren.android.ui.SurfaceHost.class)
    public void aFinishedDownloadPlaysItsStoredCopy() throws Exception {
        // The H.264 decoder is registered, then MediaCodecUtil's static decoder cache is cleared
        // so the new decoder list is queried instead of an earlier test's result.
        tv.fenreren.android.ui.SurfaceHost.addH264Decoder();
        androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
        MainActivity activity = start();
        writeStream("tt0000004");
        details(activity, "tt0000004", ContentKind.MOVIE, "Night Train to Velda", "de");
        ServiceController<OnDemandDownloadService> service = download(activity, "details-download", 1);
        waitFor(() -> "Downloaded".equals(label(activity, "details-download")), "download complete");
        // Deleted only after the download, so any fetch during playback would recreate the log and
        // fail the assertion below.
        Files.deleteIfExists(MEDIA.resolve("requests.log"));
        // Five seconds of looper time pass before the press, the "seconds later" of this test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.rootFrame.findViewWithTag("details-download").performClick();
        androidx.media3.ui.PlayerView view = (androidx.media3.ui.PlayerView) activity.downloadedPlayer;
        assertNotNull("the stored download opens", view);
        androidx.media3.exoplayer.ExoPlayer player = (androidx.media3.exoplayer.ExoPlayer) view.getPlayer();
        waitFor(() -> player.isPlaying() && player.getCurrentPosition() > 1000, "stored copy plays");
        // 2_500_000 is the 720p BANDWIDTH from writeStream; quality 1 was chosen above.
        assertEquals("the 720p variant", 2_500_000, player.getVideoFormat().bitrate);
        // The item keeps the remote master URL. With requests.log absent, the bytes came from the
        // stored copy.
        assertEquals(android.net.Uri.parse("https://media-one.example/hls/tt0000004/1080/master.m3u8"), player.getCurrentMediaItem().localConfiguration.uri);
        assertFalse("nothing is fetched", Files.exists(MEDIA.resolve("requests.log")));
        activity.onBackPressed();
        assertEquals(null, activity.downloadedPlayer);
        service.destroy();
    }

    /** J38: the service's notification 7312 names the running download and its progress (67 % while its last segment is rate-limited). */
    @Test
    public void theServiceNotificationNamesTheDownloadAndItsProgress() throws Exception {
        MainActivity activity = start();
        writeStream("tt0000004");
        // Replaces the marker writeStream left on this segment. The notification is then read
        // while that segment is refused.
        Files.writeString(MEDIA.resolve("hls/tt0000004/1080/v720/seg1.ts.429"), "3");
        details(activity, "tt0000004", ContentKind.MOVIE, "Night Train to Velda", "de");
        ServiceController<OnDemandDownloadService> service = download(activity, "details-download", 1);
        Set<String> texts = new LinkedHashSet<>();
        // Polls the notification on each round; the LinkedHashSet keeps each distinct text once,
        // in first-seen order.
        waitFor(() -> {
            android.app.Notification shown = shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getNotification(7312);
            texts.add(shown.extras.getCharSequence("android.title") + ": " + shown.extras.getCharSequence("android.bigText"));
            return "Downloaded".equals(label(activity, "details-download"));
        }, "download complete");
        System.out.println("notification texts: " + texts);
        assertEquals(7312, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(texts.toString(), texts.contains("Downloading: Night Train to Velda 67%"));
        service.destroy();
    }

    /** J35/J40: each episode of a series has its own download row; episode 2 downloads with its season and episode. */
    @Test
    public void anEpisodeDownloadsFromItsOwnRow() throws Exception {
        MainActivity activity = start();
        writeStream("tt0000007-s1e1");
        writeStream("tt0000007-s1e2");
        // Deleted before any request, so the log covers only this test. The assertion below needs
        // e2's segments present and nothing from e1.
        Files.deleteIfExists(MEDIA.resolve("requests.log"));
        details(activity, "tt0000007", ContentKind.TV, "Signal Lost", "en");
        // Row tags take the form download:season:episode. Quality 0 is 1080p, so v1080 segments
        // are fetched.
        ServiceController<OnDemandDownloadService> service = download(activity, "download:1:2", 0);
        waitFor(() -> "Downloaded".equals(label(activity, "download:1:2")), "episode downloaded");
        assertEquals("Download", label(activity, "download:1:1"));
        MediaInfo stored = (MediaInfo) MediaDownloads.loadDownloads(activity).get(0);
        assertEquals("Signal Lost S1 E2 1:2", stored.displayTitle + " " + stored.season + ":" + stored.episode);
        String log = new String(Files.readAllBytes(MEDIA.resolve("requests.log")), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("200 /hls/tt0000007-s1e2/1080/v1080/seg1.ts") && !log.contains("s1e1"));
        service.destroy();
    }

    /** J35: the content service rate-limits (429, Retry-After 3 s): the next preparation waits those 3 s, then gets its answer. */
    @Test
    public void aSecondPreparationWaitsTheRetryAfterOfA429() throws Exception {
        MainActivity activity = start();
        writeStream("tt0000004");
        Path marker = Paths.get("target/stub-data/content-service.example/playback/v1/resolve.429");
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, "3");
        details(activity, "tt0000004", ContentKind.MOVIE, "Night Train to Velda", "de");
        activity.rootFrame.findViewWithTag("details-download").performClick();
        waitFor(() -> "Download".equals(label(activity, "details-download")), "first preparation refused");
        assertEquals("The media service is rate limiting requests", ShadowToast.getTextOfLatestToast());
        // Read now, after the app stored it in response to the 429, so the sleep below knows how
        // long the window lasts.
        long retryAt = activity.getSharedPreferences("ondemand_downloads", 0).getLong("retry_after_ms", 0L);
        ShadowAlertDialog.reset();
        activity.rootFrame.findViewWithTag("details-download").performClick();
        // Two seconds of looper time pass and the row still reads "Preparing…": the second press
        // waits instead of failing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Preparing…", label(activity, "details-download"));
        // The stored time is wall-clock. Idling the looper does not advance
        // System.currentTimeMillis, so real time must pass.
        Thread.sleep(Math.max(0L, retryAt - System.currentTimeMillis()));          // the service's window passes
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "quality dialog after the wait");
        assertFalse(Files.exists(marker));
    }

    @Test
    public void downloadAFilmInOneOfTwoQualitiesThenRemoveIt() throws Exception {
        server.StubServers.ensureRunning();
        resetDownloads();
        writeStream("tt0000004");
        // Deleted before the activity exists, so the log starts with this test's first media
        // request, as the startsWith check below needs.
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
        // The label changes on the click itself, before any answer arrives.
        assertEquals("Preparing…", row.label.getText().toString());
        waitFor(() -> "This title can only be watched in the web player".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), "embed refused");
        assertEquals("Download", row.label.getText().toString());
        // The failed preparation leaves no id behind.
        assertTrue(activity.preparingDownloadIds.isEmpty());

        MediaItem film = new MediaItem("tt0000004", ContentKind.MOVIE, "Night Train to Velda", 2015);
        film.audioLanguage = "de";
        MainActivity.navigateToMedia(activity, Screen.MOVIES, film);
        waitFor(() -> MainActivity.getSelectedMedia(activity) != film, "details loaded");
        // A film's key uses season 0 and episode 0. The same key forms the "remove:" tag on My
        // Downloads.
        String key = DownloadRequest.buildKey(MainActivity.getSelectedMedia(activity), 0, 0);
        DownloadRowView filmRow = (DownloadRowView) activity.rootFrame.findViewWithTag("details-download");
        filmRow.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null, "quality dialog");
        ShadowAlertDialog.getLatestAlertDialog().cancel();                   // closed without a choice: nothing is downloaded
        // Runs the cancel handling before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.preparingDownloadIds.isEmpty());
        assertEquals("Download", filmRow.label.getText().toString());
        ShadowAlertDialog.reset();
        filmRow.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null, "quality dialog again");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> options = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) options.add(item.toString());
        // Labels and order come from the master's BANDWIDTH lines: 4500000 becomes "4.5 Mbps".
        assertEquals("[1080p · 4.5 Mbps, 720p · 2.5 Mbps]", options.toString());
        shadowOf(dialog).clickOnItem(1);

        // The app asks the system to start its download service; the host starts it.
        Intent[] started = new Intent[1];
        waitFor(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedService()) != null, "download service start");
        assertEquals(OnDemandDownloadService.class.getName(), started[0].getComponent().getClassName());
        ServiceController<OnDemandDownloadService> service = Robolectric.buildService(OnDemandDownloadService.class, started[0]).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        Set<String> states = new LinkedHashSet<>();
        // "&& false" makes the add never decide the result. Each round records the current label,
        // then checks for completion.
        waitFor(() -> states.add(filmRow.label.getText().toString()) && false || "Downloaded".equals(filmRow.label.getText().toString()), "download complete");
        System.out.println("row states: " + states);
        assertTrue(states.toString(), states.contains("Preparing…") && states.stream().anyMatch(text -> text.startsWith("Downloading ")));
        String log = new String(Files.readAllBytes(MEDIA.resolve("requests.log")), StandardCharsets.UTF_8);
        System.out.println("media host answers:\n" + log);
        // The master's 429 must be the first line; seg1's 429 followed by its 200 shows the
        // segment was retried.
        assertTrue(log, log.startsWith("429 /hls/tt0000004/1080/master.m3u8\n") && log.contains("429 /hls/tt0000004/1080/v720/seg1.ts\n")
                && log.contains("200 /hls/tt0000004/1080/v720/seg1.ts\n"));
        // Only v720 segments are fetched, because option 1 was chosen.
        assertFalse("only the chosen quality is fetched", log.contains("v1080/seg"));

        // My Downloads lists it; Remove deletes it.
        MainActivity.forwardNavigate(activity, Screen.MY_DOWNLOADS);
        waitFor(() -> activity.rootFrame.findViewWithTag("remove:" + key) != null, "downloads list");
        System.out.println("downloads page: " + texts(activity.pageHost, new ArrayList<>()));
        assertTrue(texts(activity.pageHost, new ArrayList<>()).contains("Night Train to Velda"));
        activity.rootFrame.findViewWithTag("remove:" + key).performClick();
        // The Remove click only asks for the service. The intent is handed to the running
        // controller with start id 2.
        Intent remove = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.ACTION_REMOVE_DOWNLOAD, remove.getAction());
        service.withIntent(remove).startCommand(0, 2);
        waitFor(() -> texts(activity.pageHost, new ArrayList<>()).contains("No downloads yet"), "list emptied");
        service.destroy();
    }
}
