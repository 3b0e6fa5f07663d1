package tv.fenreren.android.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.fenreren.android.livetv.LiveTvActivityTest.API;
import static tv.fenreren.android.livetv.LiveTvActivityTest.await;
import static tv.fenreren.android.livetv.LiveTvActivityTest.requests;
import static tv.fenreren.android.livetv.LiveTvActivityTest.rowNames;
import static tv.fenreren.android.livetv.LiveTvActivityTest.source;
import static tv.fenreren.android.livetv.LiveTvActivityTest.status;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Issue 10 J46/J47 and issue 11: the guide on a remote (keys on the channel list, the channel
 * menu, the exit and retry dialogs), the API's channel visibility, and the DVR keeping a handed-over
 * lease alive; against the stand-ins with the data LiveTvActivityTest writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = tv.fenreren.android.ui.SurfaceHost.class)
public class LiveTvGuideTest {
    ActivityController<LiveTvActivity> controller;

    @Before
    public void setUp() throws Exception {
        new LiveTvActivityTest().setUp();
        // The guide is driven as from a remote, so the views must not be in touch mode, where
        // focus and selection follow touch rules.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Favourites from earlier tests are cleared so the channel menu below starts with "☆
        // Favorite" for a channel not yet in the set.
        RuntimeEnvironment.getApplication().getSharedPreferences("live_tv_favorites_v1", 0).edit().clear().commit();
        // Without this, a start could send an ETag stored by an earlier test and be answered
        // "unchanged" with a visibility list it never loaded.
        RuntimeEnvironment.getApplication().getSharedPreferences("live_tv_identity", 0).edit().remove("channel_visibility_etag").commit();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
            // The screen's worker may still be writing to the catalogue that the next test closes.
            controller.get().worker.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        }
        // Only the visibility test writes this file; removing it lets every other test see all
        // channels.
        Files.deleteIfExists(API.resolve("hidden.txt"));
    }

    LiveTvActivity start(String country) throws Exception {
        controller = Robolectric.buildActivity(LiveTvActivity.class).setup();
        LiveTvActivity a = controller.get();
        await("country grid", () -> a.browser.channels.contains(country));
        a.browser.countryGrid.performItemClick(null, a.browser.channels.indexOf(country), 0);
        // The country's rows are laid out at the next frame: only then can the remote's focus reach them.
        await("guide laid out", () -> !a.channelList.isLayoutRequested() && a.channelList.getChildCount() > 0);
        return a;
    }

    /**
     * A full press, down then up, since some handlers act on one and some on the other; idling
     * then runs what the press posted, such as dialogs and focus moves.
     */
    static void key(LiveTvActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : Shadows.shadowOf(dialog).getItems()) items.add(item.toString());
        return items;
    }

    /**
     * J46 on a remote: from the categories the channel list takes focus, down and select play the
     * highlighted channel; menu on a row offers play and favourite, a favourite is removed only
     * after asking; back asks before leaving Live TV.
     */
    @Test
    public void remoteKeysPickGuideRowsAndChannelMenu() throws Exception {
        source("https://iptv.example/lists/world.m3u");
        LiveTvActivity a = start("GB");
        // Row 1 is BBC News and row 2 is Sky Sports Main Event; the steps below rely on this
        // order.
        assertEquals(Arrays.asList("PPV", "BBC News", "Sky Sports Main Event"), rowNames(a));
        a.browser.categoryList.requestFocus();
        idle();
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(a.channelList.hasFocus());
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, a.channelList.getSelectedItemPosition());
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("BBC News", a.selectedChannel.name);
        assertTrue(a.wantsPlayback);

        // A second down highlights row 2, the channel the menu then acts on.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_MENU);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Play", "\u2606 Favorite"), items(menu));
        // Item 1 is the favourite toggle; its label changes once the channel is in the set.
        Shadows.shadowOf(menu).clickOnItem(1);
        assertEquals("Sky Sports Main Event", a.channelFavorites.iterator().next().name);
        key(a, KeyEvent.KEYCODE_MENU);
        menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Play", "Remove from favourites"), items(menu));
        Shadows.shadowOf(menu).clickOnItem(1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Sky Sports Main Event from your favourites?", Shadows.shadowOf(ask).getMessage().toString());
        // Declining keeps the favourite: removal happens only after the positive answer.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, a.channelFavorites.size());
        key(a, KeyEvent.KEYCODE_MENU);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.channelFavorites.isEmpty());

        // Back only asks; the negative answer keeps the screen open and the positive one finishes
        // it.
        key(a, KeyEvent.KEYCODE_BACK);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave Live TV?", Shadows.shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    /**
     * J54 on the TV rows: select on a guide row is the list's activation. Down pressed on past the
     * last row (the harmless mistake) is reported as a stall; select then plays the row's channel,
     * and its delivered activation is reported as the recovery.
     */
    @Test
    public void selectOnGuideRowIsTheActivation() throws Exception {
        source("https://iptv.example/lists/world.m3u");
        LiveTvActivity a = start("GB");
        controller.windowFocusChanged(true);
        // Changed under the queue's lock so no event slips in between; clearing drops start-up
        // events so only this test's key presses are read.
        synchronized (app.control.AnalyticsQueue.lock) {
            app.control.AnalyticsQueue.appContext = null;               // no delivery: read the queue
            app.control.AnalyticsQueue.queue.clear();
        }
        a.browser.categoryList.requestFocus();
        idle();
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        Shadows.shadowOf(a).setCurrentFocus(a.channelList);             // Robolectric keeps its own
        // Two downs reach the last of the three rows; the other three press past it, which the
        // stall report comes from.
        for (int i = 0; i < 5; i++) {
            key(a, KeyEvent.KEYCODE_DPAD_DOWN);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        }
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("Sky Sports Main Event", a.selectedChannel.name);
        List<String> events = new ArrayList<>();
        for (app.control.AnalyticsEvent e : app.control.AnalyticsQueue.queue) {
            if (e.name.startsWith("navigation_") || e.name.startsWith("activation_")) events.add(e.name + ":" + e.params.getString("reason"));
        }
        // Exactly one stall and one recovery; the stall carries no reason, so it reads "null".
        assertEquals(Arrays.asList("navigation_stall:null", "navigation_recovered:activation_delivered"), events);
    }

    /** J46: the header's Movies and TV Shows buttons open those pages of the main screen and leave Live TV. */
    @Test
    public void headerMoviesAndTvShowsOpenMainPages() throws Exception {
        source("https://iptv.example/lists/world.m3u");
        LiveTvActivity a = start("GB");
        // Each click starts the main screen; getNextStartedActivity returns the started intents in
        // turn, so both pages are checked before finishing is asserted.
        for (String[] page : new String[][] {{"TV Shows", "TV_SHOWS"}, {"Movies", "MOVIES"}}) {
            ArrayList<android.view.View> found = new ArrayList<>();
            a.browser.contentPanel.findViewsWithText(found, page[0], android.view.View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            Intent next = Shadows.shadowOf(a).getNextStartedActivity();
            assertEquals(tv.fenreren.android.MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(page[1], next.getStringExtra("v2_page"));
        }
        assertTrue(a.isFinishing());
    }

    /**
     * J46: fullscreen shows the previous / next channel buttons over the picture; next plays the
     * guide's next channel (after the last, the first) and shows its name.
     */
    @Test
    public void fullscreenOverlayStepsToNextChannel() throws Exception {
        source("https://iptv.example/lists/world.m3u");
        LiveTvActivity a = start("GB");
        // Row 2 is the last channel, so next wraps to the guide's first channel, BBC News, and
        // previous comes back.
        a.adapter.getView(2, null, a.channelList).performClick();
        LiveTvActivity.forwardSetFullscreen(a, true);
        assertEquals(android.view.View.VISIBLE, a.channelOverlay.nextButton.getVisibility());
        a.channelOverlay.nextButton.performClick();
        assertEquals("BBC News", a.selectedChannel.name);
        assertEquals("BBC News", a.channelOverlay.channelLabel.getText().toString());
        a.channelOverlay.previousButton.performClick();
        assertEquals("Sky Sports Main Event", a.selectedChannel.name);
        LiveTvActivity.forwardSetFullscreen(a, false);
        assertEquals(android.view.View.GONE, a.channelOverlay.nextButton.getVisibility());
    }

    /** J46: "★ Favorites" lists the favourites; a row's ★ removes one (list and stored set), the last leaves the empty message. */
    @Test
    public void favouritesListStarRemovesFavourite() throws Exception {
        source("https://iptv.example/lists/world.m3u");
        LiveTvActivity a = start("GB");
        // Added straight to the set, not through the menu; rows 1 and 2 are BBC News and Sky
        // Sports Main Event.
        a.channelFavorites.add((Channel) a.rows.get(1).channel);
        a.channelFavorites.add((Channel) a.rows.get(2).channel);
        ArrayList<android.view.View> header = new ArrayList<>();
        a.browser.contentPanel.findViewsWithText(header, "\u2605 Favorites", android.view.View.FIND_VIEWS_WITH_TEXT);
        header.get(0).performClick();
        // The dialog's child 0 is the empty message and child 1 the list.
        android.view.ViewGroup box = (android.view.ViewGroup) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        android.widget.ListView list = (android.widget.ListView) box.getChildAt(1);
        assertEquals(2, list.getAdapter().getCount());
        ((android.view.ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1).performClick();
        assertEquals("Sky Sports Main Event", ((Channel) list.getAdapter().getItem(0)).name);
        assertEquals(Arrays.asList(list.getAdapter().getItem(0)), new ArrayList<>(a.channelFavorites));
        // The stored set must lose the channel too, not only the shown list.
        assertFalse(a.getSharedPreferences("live_tv_favorites_v1", 0).getString("channels", "").contains("BBC News"));
        assertEquals(android.view.View.GONE, box.getChildAt(0).getVisibility());
        ((android.view.ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1).performClick();
        assertTrue(a.channelFavorites.isEmpty());
        assertEquals(android.view.View.VISIBLE, box.getChildAt(0).getVisibility());
    }

    /**
     * J43/J44 error path: a catalogue refused for an expired account offers "Try again"; once the
     * account is active again, it loads.
     */
    @Test
    public void failedCatalogueOffersRetry() throws Exception {
        source("https://iptv.example/get.php?username=bob&password=hunter2&type=m3u_plus&output=ts");
        controller = Robolectric.buildActivity(LiveTvActivity.class).setup();
        LiveTvActivity a = controller.get();
        await("refusal", () -> status(a).startsWith("Channels could not be loaded"));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Channels could not be loaded: Provider account unavailable", Shadows.shadowOf(retry).getMessage().toString());
        // The account is marked active before Try again, so the retried load succeeds.
        Files.write(LiveTvActivityTest.IPTV.resolve("accounts.txt"), Arrays.asList("bob\thunter2\tActive"));
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        await("catalogue", () -> status(a).equals("5 channels"));
    }

    /**
     * J47 channel visibility: channels and categories the API hides leave the guide; the next
     * start sends the list's ETag, is answered "unchanged" and keeps them hidden.
     */
    @Test
    public void hiddenChannelsAndCategoriesLeaveTheGuide() throws Exception {
        // Hides BBC News by its id and the whole "US | News" category, which holds CNN
        // International.
        Files.write(API.resolve("hidden.txt"), Arrays.asList("channel|id:bbc.news", "category|US | News"));
        source("https://iptv.example/lists/world.m3u");
        LiveTvActivity a = start("GB");
        await("hidden", () -> status(a).equals("2 channels"));
        assertEquals(Arrays.asList("PPV", "Sky Sports Main Event"), rowNames(a));
        List<String> all = new ArrayList<>();
        for (Channel c : a.channels) all.add(c.name);
        assertEquals(2, all.size());
        assertFalse(all.toString(), all.contains("CNN International") || all.contains("BBC News"));
        assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("live_tv_identity", 0).getString("channel_visibility_etag", null));
        // Destroyed so the next controller is a fresh start; tearDown only stops the last one.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(LiveTvActivity.class).setup();
        LiveTvActivity again = controller.get();
        await("catalogue", () -> status(again).equals("2 channels"));
        // A second of looper time lets any late answer land; the count staying at 2 shows the
        // "unchanged" answer kept the hidden list.
        for (int i = 0; i < 10; i++) Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals("2 channels", status(again));
    }

    /**
     * Issue 11 (J56): the DVR service that took the screen's channel and lease keeps the lease
     * alive with its own heartbeats (every 30 s) and carries on under the renewed lease.
     */
    @Test
    public void dvrKeepsHandedOverLeaseAliveByHeartbeat() throws Exception {
        source("https://iptv.example/lists/world.m3u");
        LiveTvActivity a = start("GB");
        a.adapter.getView(2, null, a.channelList).performClick();
        // The lease is acquired after the click, off the main thread.
        await("lease", () -> a.lease != null);
        PlaybackLease lease = a.lease;
        new LiveTvMenuAction(a.browser.navigator, 4).run();
        // Confirming starts the hand-off; the screen then reports the channel continuing in the
        // DVR, paused.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        await("hand-off", () -> status(a).endsWith("continues in the DVR (paused)"));
        // Robolectric does not run started services, so the service is built from the intent the
        // screen sent.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        try {
            DvrService dvr = Robolectric.buildService(DvrService.class, intent).create().startCommand(0, 1).get();
            await("capture", () -> dvr.capture != null);
            // Only requests after the capture starts count, so the screen's own heartbeats are not
            // taken for the DVR's.
            int before = requests().size();
            await("DVR heartbeat", () -> {
                try {
                    return requests().subList(before, requests().size()).stream().anyMatch(l -> l.startsWith(
                            "POST /live-tv/api/v1/leases/ID/heartbeat {\"sequence\":") && l.contains("\"channel\":{\"name\":\"Sky Sports Main Event\",\"group\":\"UK | Sports\"}"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            // The renewal replaces the session object but keeps the lease id; the new expiry is
            // more than a minute ahead.
            await("renewed", () -> dvr.session != lease);
            assertEquals(lease.leaseId, dvr.session.leaseId);
            assertTrue(dvr.session.expiresAtMillis > SystemClock.elapsedRealtime() + 60_000L);
            assertFalse(dvr.stopped);
        } finally {
            // Stops the capture even when an assertion fails, so it does not run on into the next
            // test.
            DvrCaptureTest.stopCapture();
        }
    }
}
