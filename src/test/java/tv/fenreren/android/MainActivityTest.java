package tv.fenreren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.control.Screen;
import app.playback.WatchHistory;
import media.ContentKind;
import media.MediaItem;
import server.StubServers;
import tv.fenreren.android.ui.MovieCardView;
import tv.fenreren.android.ui.PosterGridView;
import tv.fenreren.android.ui.ThemeUtils;
import tv.fenreren.android.ui.VodPlayerPane;

/** J5/J6/J7/J10/J11/J13/J15/J34 from the launcher screen against the stand-in catalogue (S3, S4, S7). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = {tv.fenreren.android.ui.WebViewHost.class, tv.fenreren.android.ui.SurfaceHost.class})
public class MainActivityTest {
    /**
     * Each test starts with no watch history (kept in statics shared by the sandbox's tests, e.g. an entry
     * an earlier class's play left), and player panes a test opened must not start over when a later test
     * of the sandbox changes the proxy mode.
     */
    @Before
    @After
    public void forgetPlayers() throws Exception {
        // Runs both before and after each test, so neither an earlier class's leftovers nor this
        // test's own reach the next test.
        new tv.fenreren.android.ui.VodPlayerTest().forgetHistory();
    }

    @Test
    public void railsDetailsEpisodesAndSearch() throws Exception {
        // Started before the activity is built, because setup() already begins loading the rails.
        StubServers.ensureRunning();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Both rails are awaited, so neither fills in later and moves the cards the clicks below
        // target.
        await(screen, "Copper Skies");
        await(screen, "Harbour Lights");
        // A rail card opens the series; its seasons and episodes follow (J10).
        find(screen, "Harbour Lights", MovieCardView.class).performClick();
        assertEquals(Screen.DETAILS, activity.currentPage);
        await(screen, "Season 2");
        assertNotNull(screen.findViewWithTag("episode:2:3"));
        MainActivity.navigateBack(activity);
        assertEquals(Screen.HOME, activity.currentPage);
        // A saved position fills the continue-watching row and the title's play button (J32, J34).
        MediaItem copper = find(screen, "Copper Skies", MovieCardView.class).currentItem;
        // The 65_000 ms saved here is the position the play-button text is checked against below.
        new WatchHistory(activity).saveProgress(copper, 0, 0, 65_000, 600_000, false);
        // Saving alone changes nothing on screen; the page must render again to read the history.
        MainActivity.renderActivePage(activity);
        await(screen, activity.getString(R.string.continue_watching));
        find(screen, "Copper Skies", MovieCardView.class).performClick();
        await(screen, activity.getString(R.string.continue_from_time, WatchHistory.formatTime(65_000)));
        // A film with trailers opens them in the preview screen (J31).
        await(screen, "Trailer");
        find(screen, "Trailer", TextView.class).performClick();
        // Robolectric records a started activity instead of launching it, so the preview's intent
        // is inspected here.
        android.content.Intent preview = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(tv.fenreren.android.ui.MoviePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(2, preview.getStringArrayExtra("trailers").length);
        // Back leaves the details page, so the search below starts from the home screen.
        MainActivity.navigateBack(activity);
        // Typing searches after the 350 ms pause; a query with no match says so (J6).
        activity.searchBox.setText("orchard");
        await(screen, "The Last Orchard");
        assertEquals(Screen.SEARCH, activity.currentPage);
        activity.searchBox.setText("zzzz");
        // The typographic quotes are part of the expected text and must match exactly.
        await(screen, "No titles match \u201czzzz\u201d");
        activity.searchBox.setText("");
        // Checked without waiting: clearing the box returns home at once, with no pause.
        assertEquals(Screen.HOME, activity.currentPage);
        // On a browse page the box filters that kind's grid (ProxyState).
        MainActivity.onContentKindClick(activity, 1, ContentKind.TV, null);
        await(screen, "Kitchen Quarters");
        activity.searchBox.setText("signal");
        // Waiting for the title to go, then checking it stays gone after the match shows, proves
        // the grid was filtered rather than still loading.
        await(screen, "Kitchen Quarters", false);
        await(screen, "Signal Lost");
        assertNull(find(screen, "Kitchen Quarters", TextView.class));
    }

    /** J5: out of touch mode the D-pad goes from the top bar down into a rail, and an opened title takes the focus. */
    @Test
    public void dpadReachesRailsAndOpenedTitle() throws Exception {
        StubServers.ensureRunning();
        // Must precede building the activity: in touch mode nothing takes the focus, and findFocus
        // would return null.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        await(screen, "Copper Skies");
        View focus = screen.findFocus();
        assertNotNull(focus);
        // At most three steps down from the top bar's focus may be needed to reach a rail card; a
        // deeper layout fails the assertion below.
        for (int i = 0; i < 3 && !(focus instanceof MovieCardView); i++) {
            focus = focus.focusSearch(View.FOCUS_DOWN);
            // focusSearch only finds the next view; requestFocus moves the focus there.
            focus.requestFocus(View.FOCUS_DOWN);
        }
        assertTrue(focus instanceof MovieCardView);
        focus.performClick();
        assertEquals(Screen.DETAILS, activity.currentPage);
        assertTrue(activity.pageHost.hasFocus());
        // The looked-up title rebuilds the page: the focus stays on it, and the player opened from it takes the focus.
        MediaItem listed = activity.selectedMedia;
        // Compared by reference: the looked-up title replaces the listed item, which rebuilds the
        // page.
        until(() -> activity.selectedMedia != listed);
        assertTrue(activity.pageHost.hasFocus());
        find(screen, "Play", TextView.class).performClick();
        until(() -> ((View) activity.playerPane).hasFocus());
        MainActivity.navigateBack(activity);
        until(() -> activity.playerPane == null);       // back closes the pane 200 ms later
    }

    /** Issue 32: Back from a title's details gives the focus to the card that opened it, a home rail's and a grid's (J5, J12). */
    @Test
    public void backFocusesTheOpenedCard() throws Exception {
        StubServers.ensureRunning();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        MainActivity activity = start("en");
        View screen = activity.getWindow().getDecorView();
        await(screen, "Copper Skies");
        await(screen, "Harbour Lights");       // both rails loaded: none is filled again after Back
        find(screen, "Copper Skies", MovieCardView.class).performClick();
        MainActivity.navigateBack(activity);
        // A card's content description is "title, KIND", so this names the card that was opened.
        assertEquals("Copper Skies, MOVIE", screen.findFocus().getContentDescription());
        MainActivity.onContentKindClick(activity, 0, ContentKind.MOVIE, null);
        await(screen, "A Recipe for Rain");
        // Position 2, not 0, so the selection check after Back cannot pass merely from the grid's
        // default.
        find(screen, "A Recipe for Rain", PosterGridView.class).performItemClick(null, 2, 0);
        assertEquals(Screen.DETAILS, activity.currentPage);
        MainActivity.navigateBack(activity);
        // Back rebuilds the grid, so it is looked up again instead of reusing the earlier
        // reference.
        await(screen, "A Recipe for Rain");
        PosterGridView grid = find(screen, "A Recipe for Rain", PosterGridView.class);
        assertTrue(grid.hasFocus());
        assertEquals(2, grid.getSelectedItemPosition());
    }

    /** J13: the focused card of the Movies grid is outlined in the accent colour over its face. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void focusedGridCardIsOutlined() throws Exception {
        StubServers.ensureRunning();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        tv.fenreren.android.ui.SurfaceHost.loadNativeBuffers();
        MainActivity activity = start("en");
        View screen = activity.getWindow().getDecorView();
        MainActivity.onContentKindClick(activity, 0, ContentKind.MOVIE, null);
        await(screen, "Copper Skies");
        PosterGridView grid = find(screen, "Copper Skies", PosterGridView.class);
        grid.requestFocus();
        // Right moves the grid's selection from position 0 to 1, which the loop below waits for.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        until(() -> grid.getSelectedItemPosition() == 1);
        View card = grid.getSelectedView();
        assertEquals("Copper Skies, MOVIE", card.getContentDescription());
        // Real pixels need the NATIVE graphics mode this test runs in.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        int[] at = new int[2];
        card.getLocationInWindow(at);
        // The decor view starts at the window's origin, so window coordinates index the bitmap.
        // The point is one pixel below the card's top edge at its middle, where the outline lies
        // over the face.
        assertEquals(ThemeUtils.colorAccent, shot.getPixel(at[0] + card.getWidth() / 2, at[1] + 1));
    }

    /** J34: D-pad right from a continue-watching entry reaches its remove button, which removes it. */
    @Test
    public void rightReachesHistoryRemove() throws Exception {
        StubServers.ensureRunning();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        MainActivity activity = start("en");
        View screen = activity.getWindow().getDecorView();
        await(screen, "Copper Skies");
        MediaItem copper = find(screen, "Copper Skies", MovieCardView.class).currentItem;
        new WatchHistory(activity).saveProgress(copper, 0, 0, 65_000, 600_000, false);
        MainActivity.renderActivePage(activity);
        await(screen, activity.getString(R.string.continue_watching));
        // The remove button's tag is "remove-history:" plus the item's media type and id, joined
        // by ':'.
        View remove = screen.findViewWithTag("remove-history:" + copper.mediaType + ":" + copper.mediaId);
        // The entry's label is the first child of the row that holds the remove button.
        View label = ((ViewGroup) remove.getParent()).getChildAt(0);
        assertSame(remove, label.focusSearch(View.FOCUS_RIGHT));
        remove.performClick();
        // History starts empty in each test, so removing the only entry makes the whole row go.
        await(screen, activity.getString(R.string.continue_watching), false);
    }

    /** J15/J4: in German the details page shows German genres and labels, the search page a German title. */
    @Test
    public void germanDetails() throws Exception {
        StubServers.ensureRunning();
        MainActivity activity = start("de");
        View screen = activity.getWindow().getDecorView();
        await(screen, "A Recipe for Rain");
        find(screen, "A Recipe for Rain", MovieCardView.class).performClick();
        // German genres are joined by a bullet.
        await(screen, "Kom\u00f6die \u2022 Liebesfilm");
        await(screen, "Abspielen");
        await(screen, "Quelle");
        activity.searchBox.setText("orchard");
        // German quotes open with „ and close with “; both must match exactly.
        await(screen, "Ergebnisse f\u00fcr \u201eorchard\u201c");
    }

    /** J7/J11: the details page's Source button lists the title's providers; the one chosen plays. */
    @Test
    public void sourceChoicePlays() throws Exception {
        StubServers.ensureRunning();
        MainActivity activity = start("en");
        View screen = activity.getWindow().getDecorView();
        await(screen, "The Lighthouse Keeper's Daughter");
        find(screen, "The Lighthouse Keeper's Daughter", MovieCardView.class).performClick();
        await(screen, "Source");
        find(screen, "Source", TextView.class).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The list fills its rows only after layout, so the two providers are polled for.
        until(() -> dialog.getListView().getChildCount() == 2);
        // texts joins each row's text with " | ", so the order here is the list order.
        assertEquals("vidsrc | harbor | ", texts(dialog.getListView()));
        dialog.getListView().performItemClick(null, 1, 1);
        VodPlayerPane pane = (VodPlayerPane) activity.playerPane;
        // localSource is the failure message, so a failing run shows the URL that was built.
        assertTrue(pane.localSource, pane.localSource.contains("preferred_provider=harbor"));
        MainActivity.navigateBack(activity);
        until(() -> activity.playerPane == null);
    }

    /** The launcher screen of a device whose app language was chosen in an earlier session, e.g. "de". */
    static MainActivity start(String language) {
        // commit writes synchronously, so the activity built next already reads the chosen
        // language.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("app_language_v1", 0).edit().putString("selected", language).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 passes, each advancing the main looper 100 ms and sleeping 50 ms for
        // background threads: about 20 s of looper time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Checked again after the loop, so a timeout fails here with an assertion.
        assertTrue(done.getAsBoolean());
    }

    /** J4 first run: the app-language list comes first (back leaves it); once chosen, a forced update's screen follows. */
    @Test
    public void firstRunAsksLanguageThenForcedUpdate() throws Exception {
        StubServers.ensureRunning();
        // The policy is written before the activity is built, so its update check reads this file.
        java.nio.file.Path policy = java.nio.file.Paths.get("target/stub-data/files.example/updates/android/tv.fenreren.android.json");
        java.nio.file.Files.createDirectories(policy.getParent());
        java.nio.file.Files.writeString(policy, "{\"schemaVersion\":1,\"packageName\":\"tv.fenreren.android\",\"enabled\":true,\"latestVersionCode\":200,"
                + "\"minimumVersionCode\":180,\"latestVersionName\":\"1.3.0\",\"apkUrl\":\"https://files.example/updates/android/u.apk\",\"sha256\":\"" + "0".repeat(64) + "\"}");
        try {
            org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            android.app.AlertDialog list = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            // Back is ignored: the language list stays open until an entry is chosen.
            list.onBackPressed();
            assertTrue(list.isShowing());
            assertEquals(0, controller.get().devicePrompts.step);   // the device prompts wait for the choice
            Shadows.shadowOf(list).clickOnItem(0);
            assertEquals("en", app.language.AppLanguage.getSelectedLanguage(controller.get()));
            // The changed app locales recreate the screen, as the system does; its resume checks for updates.
            MainActivity home = controller.recreate().get();
            android.content.Intent update = null;
            // Up to 100 passes of 50 ms for the update check's background request to start the
            // update screen.
            for (int i = 0; i < 100 && update == null; i++, Thread.sleep(50)) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                update = Shadows.shadowOf(home).getNextStartedActivity();
            }
            tv.fenreren.android.updates.UpdateActivity screen = Robolectric.buildActivity(tv.fenreren.android.updates.UpdateActivity.class, update).setup().get();
            assertTrue(screen.isForced());
            assertEquals(View.GONE, screen.laterButton.getVisibility());
        } finally {
            // Deleted even on failure; otherwise every later test in the sandbox would meet a
            // forced update.
            java.nio.file.Files.delete(policy);
        }
    }

    /**
     * Issue 22: at the TV's 960 dp every entry of the top bar shows whole and takes the focus; D-pad
     * right from the last one (not from another) reaches the search box, which is shown too.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void topBarShowsEveryEntryAt960dp() throws Exception {
        StubServers.ensureRunning();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        tv.fenreren.android.ui.SurfaceHost.loadNativeBuffers();
        MainActivity activity = start("en");
        View screen = activity.getWindow().getDecorView();
        await(screen, "Copper Skies");
        TextView entry = null;
        // The loop leaves entry on "Language", the last entry, which the D-pad checks below use.
        for (String label : new String[] {"Home", "Movies", "TV Shows", "Live TV", "Sports", "Downloads", "My Recordings", "Network", "Language"}) {
            entry = find(screen, label, TextView.class);
            int[] at = new int[2];
            entry.getLocationOnScreen(at);
            // Wider than its measured text means the label is not cut off; the right edge within
            // the screen means it is not pushed off.
            assertTrue(label, entry.getWidth() > entry.getPaint().measureText(label) && at[0] + entry.getWidth() <= screen.getWidth());
            assertTrue(label, entry.requestFocus());
        }
        assertTrue(activity.searchBox.getWidth() > entry.getWidth() && activity.searchBox.isShown());
        android.view.KeyEvent right = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(find(screen, "Network", TextView.class).requestFocus());
        // The key is not consumed from "Network" and the box stays unfocused, so only the last
        // entry leads to the search box.
        assertTrue(!find(screen, "Network", TextView.class).dispatchKeyEvent(right) && !activity.searchBox.isFocused());
        assertTrue(entry.requestFocus() && entry.dispatchKeyEvent(right) && activity.searchBox.isFocused());
    }

    static void await(View root, String text) throws InterruptedException {
        await(root, text, true);
    }

    static void await(View root, String text, boolean shown) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // With shown false this waits until no visible TextView has the text.
            if ((find(root, text, TextView.class) != null) == shown) return;
            Thread.sleep(50);
        }
        // The failure lists every visible text, so a wrong or missing label can be seen in the
        // output.
        fail((shown ? "not shown: " : "still shown: ") + text + " in " + texts(root));
    }

    static String texts(View view) {
        // Any TextView, including an EditText or Button, counts as a leaf and its children are not
        // searched.
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** The view of the given type whose text (or a child's) is the text. */
    static <T extends View> T find(View view, String text, Class<T> type) {
        // INVISIBLE and GONE subtrees are skipped, so hidden views never match.
        if (view.getVisibility() != View.VISIBLE) return null;
        // A view of another type matches when any visible TextView under it has the text. The
        // search is depth-first with parents checked first, so the outermost match is returned
        // (e.g. the grid, not a card inside it).
        if (type.isInstance(view) && (view instanceof TextView ? ((TextView) view).getText().toString().equals(text) : find(view, text, TextView.class) != null)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), text, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
