package tv.fenreren.android.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import android.view.ViewGroup;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.StubServers;

/**
 * Issue 10: the Live TV screen against the Live TV API stand-in (server.LiveTvApiService, S1) and
 * the IPTV provider stand-in (server.IptvService, S8), over accounts, channels and playlists each
 * test writes. The lease names the playlist the screen loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = tv.fenreren.android.ui.SurfaceHost.class)
public class LiveTvActivityTest {
    /**
     * The stub servers answer from these directories, so each test sets its hosts' state by
     * writing files here.
     */
    static final Path API = Paths.get("target/stub-data/livetv-api.example");
    static final Path IPTV = Paths.get("target/stub-data/iptv.example");
    ActivityController<LiveTvActivity> controller;

    @Before
    public void setUp() throws Exception {
        StubServers.ensureRunning();
        // Static state of an earlier test in this sandbox: the catalogue database handle and the
        // playlist host policy.
        if (CatalogCache.database != null) CatalogCache.database.close();
        CatalogCache.database = null;
        CatalogCache.liveResults.clear();
        ProviderFallbackInterceptor.providers.clear();
        LiveTvActivity.posters = null;
        Files.createDirectories(API);
        Files.createDirectories(IPTV.resolve("lists"));
        // These files would otherwise leak between tests: busy makes lease requests fail,
        // expires.txt sets the lease length, and requests.log must hold only this test's calls.
        for (String f : new String[] {"busy", "expires.txt", "requests.log", "hidden.txt"}) Files.deleteIfExists(API.resolve(f));
        // Tab-separated user, password and status: one active account and one expired one.
        Files.write(IPTV.resolve("accounts.txt"), Arrays.asList("alice\tsecret\tActive", "bob\thunter2\tExpired"));
        // Columns are stream id, name, category id, group and a hex value; the category id 3
        // reappears in the saved directory.
        Files.write(IPTV.resolve("channels.txt"), Arrays.asList(
                "101\tBBC News\t1\tUK | News\tbb1919",
                "102\tSky Sports Main Event\t2\tUK | Sports\t0a3d91",
                "103\tCNN International\t3\tUS | News\tcc0000",
                "104\tESPN\t4\tUS | Sports\tdd2222",
                "105\tPPV 1: Title Fight\t4\tUS | Sports\t222222"));
        // The ftp entry is dropped, so this playlist gives 4 channels, one of them PPV.
        Files.write(IPTV.resolve("lists/world.m3u"), Arrays.asList(
                "#EXTM3U",
                "#EXTINF:-1 tvg-id=\"bbc.news\" tvg-logo=\"/logos/101.png\" group-title=\"UK | News\",BBC News",
                "https://iptv.example/live/alice/secret/101.ts",
                "#EXTINF:-1 group-title=\"UK | Sports\",Sky Sports Main Event",
                "https://iptv.example/live/alice/secret/102.ts",
                "#EXTINF:-1 group-title=\"UK | Sports\",Broken Entry",
                "ftp://iptv.example/live/alice/secret/999.ts",
                "#EXTINF:-1 group-title=\"US | News\",CNN International",
                "https://iptv.example/live/alice/secret/103.ts",
                "#EXTINF:-1 group-title=\"US | Sports\",PPV 1: Title Fight",
                "https://iptv.example/live/alice/secret/105.ts"));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // A test that closes its own screen sets controller to null so this teardown does not
            // close it twice.
            controller.pause().stop().destroy();
            // The screen's worker may still be writing to the catalogue that the next test closes.
            controller.get().worker.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    static void source(String url) throws Exception {
        Files.write(API.resolve("source.txt"), url.getBytes());
    }

    LiveTvActivity start() {
        controller = Robolectric.buildActivity(LiveTvActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper 100 ms of its clock at a time until the condition holds (at most 25 s). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Waits up to 25 s of real time; each round moves the looper clock 100 ms, so lease timers
        // fire while worker threads run in real time.
        long last = System.nanoTime(), deadline = last + 25_000_000_000L;
        while (System.nanoTime() < deadline) {
            long now = System.nanoTime();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            last = now;
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    static String status(LiveTvActivity a) {
        return a.statusLabel.getText().toString();
    }

    static List<String> rowNames(LiveTvActivity a) {
        List<String> names = new ArrayList<>();
        for (ChannelEntry e : a.rows) names.add(e.name);
        return names;
    }

    static List<String> requests() throws Exception {
        Path log = API.resolve("requests.log");
        List<String> lines = new ArrayList<>();
        // Lease ids are 16 hex digits and change per run, so they are replaced by ID. A missing
        // log reads as no requests.
        if (Files.isRegularFile(log)) for (String l : Files.readAllLines(log)) lines.add(l.replaceAll("/leases/[0-9a-f]{16}/", "/leases/ID/"));
        return lines;
    }

    /** J42, J43, J45: a lease names an M3U playlist; its channels land in the catalogue, grouped by country. */
    @Test
    public void m3uPlaylistFromLeaseFillsCatalogueAndCountries() throws Exception {
        source("https://iptv.example/lists/world.m3u");
        LiveTvActivity a = start();
        // Five playlist entries minus the ftp one.
        await("catalogue", () -> status(a).equals("4 channels"));
        assertEquals(4, a.channels.size());
        assertTrue(a.channels instanceof ChannelList2);
        // Groups starting with UK map to the country code GB.
        assertTrue(a.browser.countryCodes.containsAll(Arrays.asList("GB", "US")));
        assertTrue(requests().get(0).startsWith("POST /live-tv/api/v1/acquire {\"takeover\":true}"));
        assertEquals(1, a.index.ppvChannels.size());
        await("country grid", () -> a.browser.channels.size() >= 2);
    }

    /**
     * logged matches whole lines against a regex and requested matches a prefix. Both turn read
     * errors into AssertionError because the await lambdas cannot throw checked exceptions.
     */
    static boolean logged(String regex) {
        try {
            return requests().stream().anyMatch(l -> l.matches(regex));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean requested(String prefix) {
        try {
            return requests().stream().anyMatch(l -> l.startsWith(prefix));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * J46, J47: a country's guide, a channel started under the lease, the lease renewed by the
     * watchdog before it ends, idle when the screen goes to the background, released when it
     * closes. J52: the host's Media3 player has no decoders, so it reports the tracks unsupported and
     * the code's own engine switch hands the stream to LibVLC (the stand-in renderer), which plays it:
     * the lease is told "playing".
     */
    @Test
    public void channelStartsUnderLeaseRenewedThenIdleAndReleased() throws Exception {
        // A short lease, so the watchdog's renewal falls inside the wait.
        Files.write(API.resolve("expires.txt"), "30".getBytes());
        source("https://iptv.example/lists/world.m3u");
        LiveTvActivity a = start();
        await("country grid", () -> a.browser.channels.contains("GB"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("GB"), 0);
        // The guide opens with a PPV entry, then the country's channels in playlist order.
        assertEquals(Arrays.asList("PPV", "BBC News", "Sky Sports Main Event"), rowNames(a));
        a.adapter.getView(1, null, a.channelList).performClick();
        assertEquals("BBC News", a.selectedChannel.name);
        assertTrue(a.wantsPlayback);
        assertEquals("https://iptv.example/live/alice/secret/101.ts", a.streamUrl);
        // Lease messages carry a rising sequence: playing is 2 and the renewal below is 3.
        await("playing", () -> requested("POST /live-tv/api/v1/leases/ID/playing {\"sequence\":2,\"channel\":{\"name\":\"BBC News\",\"group\":\"UK | News\"}}"));
        assertTrue(a.video == a.compatibilityVideo && a.video.isPlaying());
        await("renewal", () -> requested("POST /live-tv/api/v1/leases/ID/heartbeat {\"sequence\":3,\"channel\":{\"name\":\"BBC News\",\"group\":\"UK | News\"}}"));
        await("renewed lease", () -> !a.heartbeatPending);
        assertTrue(a.leaseValid);
        // Going to the background only sets the lease idle; destroying the screen releases it.
        controller.pause().stop();
        await("idle", () -> requested("POST /live-tv/api/v1/leases/ID/idle {\"sequence\":"));
        controller.destroy();
        controller = null;
        await("release", () -> requested("POST /live-tv/api/v1/leases/ID/release {\"sequence\":"));
        // Renewal, idle and release all reuse the one acquired lease.
        assertEquals(1, requests().stream().filter(l -> l.contains("/acquire")).count());
    }

    /**
     * J43, J44, J55: an Xtream link is checked at player_api (active account), its categories and
     * live streams become the catalogue, and an HLS channel plays as .ts; an expired account is refused.
     */
    @Test
    public void xtreamAccountCheckedCategoriesLoadedAndHlsPlayedAsTs() throws Exception {
        // The link asks for m3u8, and the stream URLs below keep .m3u8, but playback switches to
        // .ts.
        source("https://iptv.example/get.php?username=alice&password=secret&type=m3u_plus&output=m3u8");
        LiveTvActivity a = start();
        // Five channels from the provider's stream list; ESPN exists only here, not in the M3U
        // playlist.
        await("catalogue", () -> status(a).equals("5 channels"));
        await("country grid", () -> a.browser.channels.contains("US"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("US"), 0);
        assertEquals(Arrays.asList("PPV", "CNN International", "ESPN", "PPV 1: Title Fight"), rowNames(a));
        Channel cnn = (Channel) a.rows.get(1).channel;
        assertEquals("xtream:103", cnn.key);
        assertEquals("https://iptv.example/live/alice/secret/103.m3u8", cnn.url);
        a.adapter.getView(1, null, a.channelList).performClick();
        assertEquals("https://iptv.example/live/alice/secret/103.ts", a.streamUrl);
        controller.pause().stop().destroy();
        controller = null;

        // Closes the first account's catalogue so the expired account cannot reuse it.
        if (CatalogCache.database != null) CatalogCache.database.close();
        CatalogCache.database = null;
        source("https://iptv.example/get.php?username=bob&password=hunter2&type=m3u_plus&output=ts");
        LiveTvActivity refused = start();
        await("refusal", () -> status(refused).startsWith("Channels could not be loaded"));
        assertEquals("Channels could not be loaded: Provider account unavailable", status(refused));
        assertTrue(refused.rows.isEmpty());
    }

    /** J42: a first start imports the old files/live-tv-catalog-v1.gz once and shows it while no lease is free. */
    @Test
    public void legacyCatalogueImportedOnFirstStart() throws Exception {
        java.io.File old = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "live-tv-catalog-v1.gz");
        // Legacy layout: a header int, a count of 2, then five UTF strings per channel.
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(old)))) {
            out.writeInt(1346782001);
            out.writeInt(2);
            for (String name : new String[] {"BBC News", "CNN International"}) {
                for (String value : new String[] {name, name.startsWith("BBC") ? "UK | News" : "US | News", name, "https://iptv.example/live/alice/secret/101.ts", ""}) out.writeUTF(value);
            }
        }
        // With leases refused, the countries shown can only come from the imported file.
        Files.write(API.resolve("busy"), new byte[0]);
        LiveTvActivity a = start();
        await("saved catalogue", () -> a.browser.countryCodes.containsAll(Arrays.asList("GB", "US")));
        // The old file is removed after import, so it is read only once.
        assertFalse(old.exists());
        await("lease refused", () -> status(a).startsWith("Channels could not be loaded"));
    }

    /**
     * J43: an Xtream playlist's category directory is saved on the first start
     * (no_backup/live-tv-directory-v1.json) and read, not fetched, on the next; the last channel starts again.
     */
    @Test
    public void xtreamDirectorySavedThenUsed() throws Exception {
        source("https://iptv.example/get.php?username=alice&password=secret&type=m3u_plus&output=ts");
        // The last channel stored here is what the screen restarts on.
        RuntimeEnvironment.getApplication().getSharedPreferences("live_tv_browser", 0).edit().putString("channel_key", "xtream:103")
                .putString("channel_name", "CNN International").putString("channel_group", "US | News").commit();
        Path directory = RuntimeEnvironment.getApplication().getNoBackupFilesDir().toPath().resolve("live-tv-directory-v1.json");
        LiveTvActivity a = start();
        await("restored", () -> a.selectedChannel != null && a.selectedChannel.name.equals("CNN International"));
        String saved = new String(Files.readAllBytes(directory));
        assertTrue(saved, saved.contains("[\"3\",\"US | News\"]") && saved.contains("get.php?username=alice"));
        controller.pause().stop().destroy();
        // The worker must finish writing the directory before the second start reads it.
        a.worker.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        LiveTvActivity again = start();
        await("restored again", () -> again.selectedChannel != null && again.selectedChannel.name.equals("CNN International"));
        // Byte-for-byte equal: the second start read the file rather than rewriting it.
        assertEquals(saved, new String(Files.readAllBytes(directory)));
    }

    /** J46 with the sports screen's hand-off: the channel it names opens its country's guide and starts. */
    @Test
    public void sportsChannelOpensItsCountryAndStarts() throws Exception {
        source("https://iptv.example/lists/world.m3u");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveTvActivity.class)
                .putExtra("sports_event_title", "Cup Final").putExtra("sports_channel_key", "sky-main")
                .putExtra("sports_channel_reference", true).putExtra("sports_channel_name", "Sky Sports Main Event")
                .putExtra("sports_channel_group", "UK | Sports");
        controller = Robolectric.buildActivity(LiveTvActivity.class, intent).setup();
        LiveTvActivity a = controller.get();
        await("start", () -> "Sky Sports Main Event".equals(a.selectedChannel == null ? null : a.selectedChannel.name));
        // The handed-over group decides the country.
        assertEquals("GB", a.country);
        assertEquals("https://iptv.example/live/alice/secret/102.ts", a.streamUrl);
        assertTrue(rowNames(a).contains("BBC News"));
        // Two more seconds of looper time give any second acquire a chance to appear.
        for (int i = 0; i < 20; i++) Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(requests().toString(), 1, requests().stream().filter(l -> l.contains("/acquire")).count());
    }

    /** J46: searching every channel, a favourite kept across starts, listed and played from "\u2605 Favorites", the PPV entry. */
    @Test
    public void searchFavouritesAndPpv() throws Exception {
        source("https://iptv.example/lists/world.m3u");
        LiveTvActivity a = start();
        await("country grid", () -> a.browser.channels.contains("US"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("US"), 0);
        // Search spans every country: the UK news channel matches while the US guide is open.
        a.searchBox.setText("news");
        await("search", () -> rowNames(a).equals(Arrays.asList("BBC News", "CNN International")));
        a.searchBox.setText("");
        await("country again", () -> rowNames(a).equals(Arrays.asList("PPV", "CNN International", "PPV 1: Title Fight")));
        // Row 0 is the PPV entry, which lists only PPV channels.
        a.adapter.getView(0, null, a.channelList).performClick();
        assertEquals(Arrays.asList("PPV 1: Title Fight"), rowNames(a));
        Channel fight = (Channel) a.rows.get(0).channel;
        LiveTvActivity.bridgeToggleChannelFavorite(a, fight);
        controller.pause().stop().destroy();

        LiveTvActivity again = start();
        // The favourite comes back from storage on a new screen.
        assertEquals(Arrays.asList(fight), new ArrayList<>(again.channelFavorites));
        LiveTvActivity.bridgeShowFavorites(again);
        // The favourites list is the dialog view's second child.
        ListView list = (ListView) ((ViewGroup) Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
        list.performItemClick(null, 0, 0);
        assertEquals(fight, again.selectedChannel);
    }

    /** J45: filler titles ("=== UK NEWS ===", "No Event Streaming") get no guide row, in a country or a search. */
    @Test
    public void fillerTitlesLeaveTheGuide() throws Exception {
        Files.write(IPTV.resolve("lists/filler.m3u"), Arrays.asList("#EXTM3U",
                "#EXTINF:-1 group-title=\"UK | News\",=== UK NEWS ===", "https://iptv.example/live/alice/secret/100.ts",
                "#EXTINF:-1 group-title=\"UK | News\",BBC News", "https://iptv.example/live/alice/secret/101.ts",
                "#EXTINF:-1 group-title=\"UK | News\",No Event Streaming", "https://iptv.example/live/alice/secret/106.ts"));
        source("https://iptv.example/lists/filler.m3u");
        LiveTvActivity a = start();
        await("country grid", () -> a.browser.channels.contains("GB"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("GB"), 0);
        // There is no PPV entry here because this playlist has no PPV channel.
        assertEquals(Arrays.asList("BBC News"), rowNames(a));
        a.searchBox.setText("streaming");
        // "streaming" matches only a filler title, so nothing is listed.
        await("search", () -> a.rows.isEmpty());
    }

    /**
     * DVR hand-off ("Record / Pause"): the screen stops and hands its lease and channel to the DVR
     * service, started paused; the service carries on under that lease and releases it when it ends.
     */
    @Test
    public void recordPauseHandsChannelAndLeaseToDvr() throws Exception {
        source("https://iptv.example/lists/world.m3u");
        LiveTvActivity a = start();
        await("country grid", () -> a.browser.channels.contains("GB"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("GB"), 0);
        // Row 2 follows the PPV entry and the UK news channel.
        a.adapter.getView(2, null, a.channelList).performClick();
        await("lease", () -> a.lease != null);
        PlaybackLease lease = a.lease;
        new LiveTvMenuAction(a.browser.navigator, 4).run();
        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sky Sports Main Event continues in the DVR, paused at the live point.", Shadows.shadowOf(ask).getMessage().toString());
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await("hand-off", () -> status(a).equals("Sky Sports Main Event continues in the DVR (paused)"));
        // The lease is handed over, not released.
        assertFalse(requested("POST /live-tv/api/v1/leases/ID/release"));
        assertFalse(a.wantsPlayback);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DvrService.class.getName(), intent.getComponent().getClassName());
        assertEquals("Sky Sports Main Event", intent.getStringExtra("name"));
        assertTrue(intent.getBooleanExtra("paused", false));
        try {
            DvrService dvr = Robolectric.buildService(DvrService.class, intent).create().startCommand(0, 1).get();
            await("capture", () -> dvr.capture != null);
            assertEquals(lease.leaseId, dvr.session.leaseId);
            // The channel comes from the intent, so no fake channel is set.
            assertEquals(null, DvrService.fakeChannel);
            dvr.shutdown();
            await("release by the DVR", () -> requested("POST /live-tv/api/v1/leases/ID/release"));
        } finally {
            // Stops the capture even when an assertion above fails.
            DvrCaptureTest.stopCapture();
        }
    }

    /**
     * J51, J47, J48: a stream the provider no longer has (404) fails in the player as a provider
     * refusal; the API is asked for a failover with the hosts tried, the channel plays once more
     * under the replaced lease, then shows unavailable, the failover's outcome is reported and the
     * lease set idle.
     */
    @Test
    public void playerErrorRecoversThenShowsChannelUnavailable() throws Exception {
        // Stream 998 is unknown to the provider, so it answers 404.
        Files.write(IPTV.resolve("lists/gone.m3u"), Arrays.asList(
                "#EXTM3U",
                "#EXTINF:-1 group-title=\"UK | News\",BBC News",
                "https://iptv.example/live/alice/secret/101.ts",
                "#EXTINF:-1 group-title=\"UK | News\",Closed News",
                "https://iptv.example/live/alice/secret/998.ts"));
        source("https://iptv.example/lists/gone.m3u");
        LiveTvActivity a = start();
        await("country grid", () -> a.browser.channels.contains("GB"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("GB"), 0);
        a.adapter.getView(rowNames(a).indexOf("Closed News"), null, a.channelList).performClick();
        await("unavailable", () -> status(a).equals("Closed News is not available right now"));
        // One recovery under a replaced lease, then the channel is given up.
        assertEquals(a.failureDetails.toString(), 1, a.recoveryAttempts);
        assertTrue(a.failureDetails.toString(), a.failureDetails.getString("tried_domains", "").contains("iptv.example"));
        // The failover replaces the lease without a second acquire.
        assertEquals(1, requests().stream().filter(l -> l.contains("/acquire")).count());
        assertTrue(requests().toString(), requested("POST /live-tv/api/v1/leases/ID/failover {\"sequence\":2,\"incident_id\":"));
        assertTrue(requests().stream().anyMatch(l -> l.contains("/failover ") && l.contains("\"domain_attempts\":[") && l.contains("iptv.example")
                && l.contains("\"channel\":{\"name\":\"Closed News\"")));
        assertFalse(a.wantsPlayback);
        assertEquals(null, a.recoveryTask);
        await("idle", () -> requested("POST /live-tv/api/v1/leases/ID/idle"));
        await("outcome", () -> logged("POST /live-tv/api/v1/failovers/[0-9a-f]{16}/outcome .*\"outcome\":\"unavailable\",\"stage\":\"recovery\",\"reason\":\"[A-Z_]+_404\",\"http_status\":404.*"));
    }

    /**
     * A recording the alarm starts has no channel handed over: the DVR service finds it in the
     * recording's M3U playlist (through the catalogue) and captures it; a channel gone from the
     * playlist ends the service with that message.
     */
    @Test
    public void dvrFindsAlarmStartedChannelInPlaylist() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Each case gives name, group and expected status; an empty status means the capture must
        // start.
        String[][] cases = {{"Sky Sports Main Event", "UK | Sports", ""}, {"Old Channel", "UK | Sports", "This channel is no longer available."}};
        for (String[] c : cases) {
            // Each case starts with no capture left from the one before.
            DvrCaptureTest.stopCapture();
            DvrService.launch(app, "https://iptv.example/lists/world.m3u", c[0], c[1], "", false);
            Intent intent = Shadows.shadowOf(app).getNextStartedService();
            try {
                DvrService dvr = Robolectric.buildService(DvrService.class, intent).create().startCommand(0, 1).get();
                if (c[2].isEmpty()) {
                    await("capture", () -> dvr.capture != null);
                    assertFalse(dvr.statusText, dvr.stopped);
                } else {
                    await("refusal", () -> dvr.stopped);
                    assertEquals(c[2], dvr.statusText);
                }
            } finally {
                DvrCaptureTest.stopCapture();
            }
        }
    }

    /**
     * Opened from the recordings screen to schedule (extra schedule_recording): a picked channel
     * gets the schedule dialog for the lease's playlist instead of playing; saving schedules it.
     */
    @Test
    public void scheduleModeOpensScheduleDialogForPickedChannel() throws Exception {
        // Exact alarms must be allowed for the schedule to save.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Empties the index so the one entry saved below is the only one.
        for (Recording r : new RecordingStore(RuntimeEnvironment.getApplication()).readIndex())
            new RecordingStore(RuntimeEnvironment.getApplication()).deleteRecording(r.id);
        source("https://iptv.example/lists/world.m3u");
        controller = Robolectric.buildActivity(LiveTvActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveTvActivity.class).putExtra("schedule_recording", true)).setup();
        LiveTvActivity a = controller.get();
        await("country grid", () -> a.browser.channels.contains("US"));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf("US"), 0);
        a.adapter.getView(rowNames(a).indexOf("CNN International"), null, a.channelList).performClick();
        // The pick posts the dialog; idling shows it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertFalse(a.wantsPlayback);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Recording scheduled", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        List<Recording> index = new RecordingStore(RuntimeEnvironment.getApplication()).readIndex();
        assertEquals(1, index.size());
        // The key is the lease's playlist, not the channel's stream.
        assertEquals("https://iptv.example/lists/world.m3u", index.get(0).key);
        assertEquals("CNN International", index.get(0).name);
        assertEquals("US | News", index.get(0).group);
        // Removes the entry so it does not outlive the test.
        new RecordingStore(RuntimeEnvironment.getApplication()).deleteRecording(index.get(0).id);
    }
}
