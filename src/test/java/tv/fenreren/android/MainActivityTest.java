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

    /**
     * Issue 22: at the TV's 960 dp every entry of the top bar shows whole and takes the focus; D-pad
     * right from the last one (not from another) reaches the search box, which is shown too.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void topBarShowsEveryEntryAt960dp() throws Exception {
        StubServers.ensureRunning();
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("app_language_v1", 0).edit().putString("selected", "en").commit();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        await(screen, "Copper Skies");
        TextView entry = null;
        for (String label : new String[] {"Home", "Movies", "TV Shows", "Live TV", "Sports", "Downloads", "My Recordings", "Network", "Language"}) {
            entry = find(screen, label, TextView.class);
            int[] at = new int[2];
            entry.getLocationOnScreen(at);
            assertTrue(label, entry.getWidth() > entry.getPaint().measureText(label) && at[0] + entry.getWidth() <= screen.getWidth());
            assertTrue(label, entry.requestFocus());
        }
        assertTrue(activity.searchBox.getWidth() > entry.getWidth() && activity.searchBox.isShown());
        android.view.KeyEvent right = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(find(screen, "Network", TextView.class).requestFocus());
        assertTrue(!find(screen, "Network", TextView.class).dispatchKeyEvent(right) && !activity.searchBox.isFocused());
        assertTrue(entry.requestFocus() && entry.dispatchKeyEvent(right) && activity.searchBox.isFocused());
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
