package app.bootstrap;

import static app.bootstrap.DownloadFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import androidx.media3.exoplayer.offline.Download;
import app.control.Screen;
import app.offline.DownloadTaskFactory;
import app.proxy.ProxyCatalogue;
import app.proxy.ProxyUtils;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import media.ContentKind;
import media.MediaItem;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.downloads.OnDemandDownloadService;

/**
 * J41: a resolve answer from vidsrc (direct media here) gets a sticky proxy session; preparation and
 * download go through the sticky-session proxy stand-in with that session's credential, and the saved
 * download is refused with the proxy turned off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadRouteTest {
    /**
     * The sticky proxy writes one line per request it relays to this log; the assertions read
     * every line, so it must hold only this test's requests.
     */
    static final Path STICKY_LOG = Paths.get("target/stub-data/sticky.relay-host.example/requests.log");
    static final Path DIRECT_VIDSRC = Paths.get("target/stub-data/content-service.example/direct-vidsrc");

    @Test
    public void vidsrcDownloadGoesThroughItsStickySessionAndIsRefusedWithTheProxyOff() throws Exception {
        server.StubServers.ensureRunning();
        DownloadFlowTest.resetDownloads();
        DownloadFlowTest.writeStream("tt0000001");
        // Deleting the log first means the later set and count checks see only the requests made
        // by this run.
        Files.deleteIfExists(STICKY_LOG);
        // The empty direct-vidsrc file exists only for this test and is deleted in finally, so
        // other tests keep the usual vidsrc answer.
        Files.createDirectories(DIRECT_VIDSRC.getParent());
        Files.write(DIRECT_VIDSRC, new byte[0]);
        ProxyUtils.mode = 0;
        // One proxy with every content kind enabled, so the film's download is eligible for a
        // proxy route.
        ProxyCatalogue.loadDocument("{\"proxies\":[\"proxy-1.relay-host.example:3128\"],\"live-tv\":true,\"vod-movie\":true,\"vod-series\":true}");
        try {
            Application app = RuntimeEnvironment.getApplication();
            DownloadFlowTest.onValidatedNetwork(app);
            DownloadFlowTest.earlierSession(app);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            MediaItem film = new MediaItem("tt0000001", ContentKind.MOVIE, "The Lighthouse Keeper's Daughter", 2019);
            film.audioLanguage = "en";
            MainActivity.navigateToMedia(activity, Screen.MOVIES, film);
            // Loading details replaces the selected item with a new object, so identity (!=), not
            // equality, signals that it has loaded.
            waitFor(() -> MainActivity.getSelectedMedia(activity) != film, "details loaded");
            // The key is built from the loaded item with season and episode 0, as for a film; the
            // download index is looked up by it after completion.
            String key = DownloadRequest.buildKey(MainActivity.getSelectedMedia(activity), 0, 0);
            DownloadRowView row = (DownloadRowView) activity.rootFrame.findViewWithTag("details-download");
            ShadowAlertDialog.reset();
            row.performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null, "quality dialog");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent[] started = new Intent[1];
            // getNextStartedService consumes the intent, so the first one found is kept in
            // started[0] and never polled again.
            waitFor(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedService()) != null, "download service start");
            // Robolectric does not run the service on its own; building it from the captured
            // intent starts the actual download.
            ServiceController<OnDemandDownloadService> service = Robolectric.buildService(OnDemandDownloadService.class, started[0]).create().startCommand(0, 1);
            waitFor(() -> "Downloaded".equals(row.label.getText().toString()), "download complete");

            Download download = MediaDownloads.downloadManager.getDownloadIndex().getDownload(key);
            // The session is stored in the request's data, so a resume after restart uses the same
            // proxy session.
            String session = new JSONObject(new String(download.request.data, StandardCharsets.UTF_8)).getString("download_session");
            assertTrue(session, session.matches("[a-f0-9]{32}"));
            List<String> proxied = Files.readAllLines(STICKY_LOG);
            System.out.println("sticky proxy requests:\n" + String.join("\n", proxied));
            Set<String> lines = new HashSet<>(proxied);
            // Every relayed request must carry this session's credential and target the one media
            // host; the set collapses repeats.
            assertEquals(Set.of("PROXY_USERNAME-session-" + session + " CONNECT media-one.example:443"), lines);
            // The size is checked on the list, because the set above holds one line however many
            // requests were made.
            assertTrue("the playlist and the chosen quality's media were fetched through it", proxied.size() >= 2);

            // The saved download resumed with the proxy off: the route refuses it.
            ProxyUtils.mode = 2;
            try {
                // The downloader is built straight from the saved request, so the refusal comes
                // from the request's route, not from the service.
                new DownloadTaskFactory(MediaDownloads.cache, MediaDownloads.downloadExecutor, null).createDownloader(download.request).download(null);
                fail();
            } catch (IOException e) {
                assertEquals("This download requires its saved proxy session; enable the proxy to resume", e.getMessage());
            }
            service.destroy();
        } finally {
            // Runs even on failure, so later tests start with no downloads, mode 0 and no
            // direct-vidsrc file.
            DownloadFlowTest.resetDownloads();
            ProxyUtils.mode = 0;
            Files.deleteIfExists(DIRECT_VIDSRC);
        }
    }
}
