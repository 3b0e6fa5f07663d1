package tv.fenreren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.control.Screen;
import app.playback.WatchHistory;
import media.ContentKind;
import media.MediaItem;
import server.StubServers;
import tv.fenreren.android.ui.MovieCardView;

/** J6/J10/J13/J34 from the launcher screen against the stand-in catalogue (S3, S4, S7). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class MainActivityTest {
    @Test
    public void railsDetailsEpisodesAndSearch() throws Exception {
        StubServers.ensureRunning();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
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
        new WatchHistory(activity).saveProgress(copper, 0, 0, 65_000, 600_000, false);
        MainActivity.renderActivePage(activity);
        await(screen, activity.getString(R.string.continue_watching));
        find(screen, "Copper Skies", MovieCardView.class).performClick();
        await(screen, activity.getString(R.string.continue_from_time, WatchHistory.formatTime(65_000)));
        // A film with trailers opens them in the preview screen (J31).
        await(screen, "Trailer");
        find(screen, "Trailer", TextView.class).performClick();
        android.content.Intent preview = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(tv.fenreren.android.ui.MoviePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(2, preview.getStringArrayExtra("trailers").length);
        MainActivity.navigateBack(activity);
        // Typing searches after the 350 ms pause; a query with no match says so (J6).
        activity.searchBox.setText("orchard");
        await(screen, "The Last Orchard");
        assertEquals(Screen.SEARCH, activity.currentPage);
        activity.searchBox.setText("zzzz");
        await(screen, "No titles match \u201czzzz\u201d");
        activity.searchBox.setText("");
        assertEquals(Screen.HOME, activity.currentPage);
        // On a browse page the box filters that kind's grid (ProxyState).
        MainActivity.onContentKindClick(activity, 1, ContentKind.TV, null);
        await(screen, "Kitchen Quarters");
        activity.searchBox.setText("signal");
        await(screen, "Kitchen Quarters", false);
        await(screen, "Signal Lost");
        assertNull(find(screen, "Kitchen Quarters", TextView.class));
    }

    /** J5: out of touch mode the D-pad goes from the top bar down into a rail, and an opened title takes the focus. */
    @Test
    public void dpadReachesRailsAndOpenedTitle() throws Exception {
        StubServers.ensureRunning();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        await(screen, "Copper Skies");
        View focus = screen.findFocus();
        assertNotNull(focus);
        for (int i = 0; i < 3 && !(focus instanceof MovieCardView); i++) {
            focus = focus.focusSearch(View.FOCUS_DOWN);
            focus.requestFocus(View.FOCUS_DOWN);
        }
        assertTrue(focus instanceof MovieCardView);
        focus.performClick();
        assertEquals(Screen.DETAILS, activity.currentPage);
        View inPage = screen.findFocus();
        while (inPage != null && inPage != activity.pageHost) inPage = inPage.getParent() instanceof View ? (View) inPage.getParent() : null;
        assertNotNull(inPage);
    }

    /** J4 first run: the app-language list comes first (back leaves it); once chosen, a forced update's screen follows. */
    @Test
    public void firstRunAsksLanguageThenForcedUpdate() throws Exception {
        StubServers.ensureRunning();
        java.nio.file.Path policy = java.nio.file.Paths.get("target/stub-data/files.example/updates/android/tv.fenreren.android.json");
        java.nio.file.Files.createDirectories(policy.getParent());
        java.nio.file.Files.writeString(policy, "{\"schemaVersion\":1,\"packageName\":\"tv.fenreren.android\",\"enabled\":true,\"latestVersionCode\":200,"
                + "\"minimumVersionCode\":180,\"latestVersionName\":\"1.3.0\",\"apkUrl\":\"https://files.example/updates/android/u.apk\",\"sha256\":\"" + "0".repeat(64) + "\"}");
        try {
            org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            android.app.AlertDialog list = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            list.onBackPressed();
            assertTrue(list.isShowing());
            assertEquals(0, controller.get().devicePrompts.step);   // the device prompts wait for the choice
            Shadows.shadowOf(list).clickOnItem(0);
            assertEquals("en", app.language.AppLanguage.getSelectedLanguage(controller.get()));
            // The changed app locales recreate the screen, as the system does; its resume checks for updates.
            MainActivity home = controller.recreate().get();
            android.content.Intent update = null;
            for (int i = 0; i < 100 && update == null; i++, Thread.sleep(50)) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                update = Shadows.shadowOf(home).getNextStartedActivity();
            }
            tv.fenreren.android.updates.UpdateActivity screen = Robolectric.buildActivity(tv.fenreren.android.updates.UpdateActivity.class, update).setup().get();
            assertTrue(screen.isForced());
            assertEquals(View.GONE, screen.laterButton.getVisibility());
        } finally {
            java.nio.file.Files.delete(policy);
        }
    }

    static void await(View root, String text) throws InterruptedException {
        await(root, text, true);
    }

    static void await(View root, String text, boolean shown) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if ((find(root, text, TextView.class) != null) == shown) return;
            Thread.sleep(50);
        }
        fail((shown ? "not shown: " : "still shown: ") + text + " in " + texts(root));
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** The view of the given type whose text (or a child's) is the text. */
    static <T extends View> T find(View view, String text, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) return null;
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
