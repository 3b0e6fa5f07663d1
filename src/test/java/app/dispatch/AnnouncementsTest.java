package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServers;
import tv.fenreren.android.MainActivity;

/**
 * J89/J90 from the main screen against the stand-in S12 announcement hosts: poll, pick an eligible
 * item, show it, record the view, report it seen on the next poll; the backup host when the
 * primary is down; the WebView dialog and its links.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {
    /**
     * 24 lowercase hex characters, the only id form that is shown.
     */
    static final String GOOD = "0123456789abcdef01234567";
    /**
     * These directories hold what the stub hosts serve and write: announcements.json, the "down"
     * marker, views.txt and tokens.txt.
     */
    static final Path PRIMARY = Paths.get("target/stub-data/announcements-primary.example");
    static final Path BACKUP = Paths.get("target/stub-data/announcements-backup.example");

    @Before
    public void data() throws Exception {
        StubServers.ensureRunning();
        for (Path dir : new Path[]{PRIMARY, BACKUP}) {
            Files.createDirectories(dir);
            // All four files are cleared so that views, tokens or a down marker from an earlier
            // test do not carry over.
            for (String name : new String[]{"down", "views.txt", "tokens.txt", "announcements.json"}) Files.deleteIfExists(dir.resolve(name));
        }
        Context app = RuntimeEnvironment.getApplication();
        // Language chosen and the device prompts decided before, so the announcement loop starts at once.
        app.getSharedPreferences("app_language_v1", 0).edit().putString("selected", "en").commit();
        app.getSharedPreferences("easyvpn_permission", 0).edit().putBoolean("decided", true).commit();
        app.getSharedPreferences("fenreren_settings", 0).edit().putBoolean("default_launcher_offered_v2", true)
                .putBoolean("battery_optimization_offered_v1", true).commit();
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void pollShowRecordSeenAndBackupHost() throws Exception {
        // A bad id (not 24 lowercase hex) is ignored; the good one is shown once (max_views 1).
        Files.writeString(PRIMARY.resolve("announcements.json"), "{\"items\":["
                + "{\"id\":\"NOT-AN-ID\",\"title\":\"Broken notice\",\"message\":\"x\"},"
                + "{\"id\":\"" + GOOD + "\",\"title\":\"Spring schedule\",\"message\":\"New sports rails.\",\"max_views\":1}]}");
        Files.writeString(BACKUP.resolve("announcements.json"), "{\"items\":[{\"id\":\"fedcba9876543210fedcba98\","
                + "\"title\":\"Backup notice\",\"message\":\"From the second host.\"}]}");
        // Focus is given explicitly, since it is among the show conditions awaitDialog reports on
        // failure.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        Dialog dialog = awaitDialog("Spring schedule");
        // The item with the malformed id is skipped, not shown.
        assertFalse(text(dialog.getWindow().getDecorView()).contains("Broken notice"));
        AnnouncementManager manager = AnnouncementManager.instance;
        // The view is recorded with the token as pending (PrefsTask), then Continue closes it.
        String state = awaitPref(manager, "item:" + GOOD, "pending");
        // A count of 1 equals max_views, so this item is not shown again.
        assertTrue(state, state.contains("\"count\":1"));
        button(dialog.getWindow().getDecorView(), "Continue").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // A minute later the seen token goes out first: the server counts the view and stops serving it.
        tick(61);
        awaitFile(PRIMARY.resolve("views.txt"), "|" + GOOD + "\t1 ");
        awaitPrefGone(manager, "item:" + GOOD, "pending");
        // The primary stays the active host after a successful fetch.
        assertEquals(AnnouncementManager.apiHosts[0], manager.activeBaseUrl);
        // The seen report and the poll after it are one fetch: the next tick comes once it has ended.
        for (int i = 0; i < 200 && manager.fetching; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(manager.fetching);
        // The loop keeps polling every minute: a notice published after the seen report shows at the next poll.
        Files.writeString(PRIMARY.resolve("announcements.json"), "{\"items\":[{\"id\":\"" + GOOD + "\",\"title\":\"Spring schedule\","
                + "\"message\":\"New sports rails.\",\"max_views\":1},{\"id\":\"00112233445566778899aabb\",\"title\":\"Summer schedule\",\"message\":\"More leagues.\"}]}");
        tick(61);
        Dialog second = awaitDialog("Summer schedule");
        button(second.getWindow().getDecorView(), "Continue").performClick();
        // Primary down: the next poll falls back to the backup host, which then is tried first.
        Files.createFile(PRIMARY.resolve("down"));
        // The fetch runs on the manager's worker thread and get() waits for the reply, with no
        // tick needed.
        org.json.JSONObject reply = manager.worker.submit(() -> manager.fetchAnnouncement("poll", manager.buildDeviceInfo())).get();
        assertTrue(reply.toString(), reply.toString().contains("Backup notice"));
        // After the fallback the backup becomes the active base, so it is tried first.
        assertEquals(AnnouncementManager.apiHosts[1], manager.activeBaseUrl);
        activity.finish();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void webDialogAndLinkThatCannotBeOpened() throws Exception {
        // Forces the non-TV path to match the phone-sized qualifiers.
        device.TvUtils.isTelevision = false;
        tv.fenreren.android.ui.WebViewWarmup.ready = true;
        Files.writeString(PRIMARY.resolve("announcements.json"), "{\"items\":[{\"id\":\"" + GOOD + "\",\"title\":\"Web notice\","
                + "\"message\":\"Rich text\",\"html\":\"<p><b>Bold</b> news</p>\",\"buttons\":[{\"label\":\"Read more\",\"url\":\"https://news.example/more\"}]}]}");
        // With activity checks on, starting an intent that nothing resolves throws, so the link
        // has no browser to open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // The title sits in the WebView's html, not in a TextView, so the wait goes by the button
        // label.
        Dialog dialog = awaitDialog("Continue");
        WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
        assertNotNull(web);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h2>Web notice</h2>") && html.contains("<b>Bold</b> news"));
        // The base URL is the primary host's announcements path, so relative links in the html
        // resolve against it.
        assertEquals("https://announcements-primary.example/announcements/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertFalse(web.getSettings().getJavaScriptEnabled());
        // No browser is installed: the link button says it can't be opened and the dialog stays.
        button(dialog.getWindow().getDecorView(), "Read more").performClick();
        assertEquals("This link can\u2019t be opened.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    /**
     * Advances the main looper clock. 61 s passes the one-minute poll interval.
     */
    static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Polls up to 200 × 50 ms, about 10 s, because fetching runs off the main thread. Each turn
     * idles the looper to run posted UI work.
     */
    static Dialog awaitDialog(String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && text(d.getWindow().getDecorView()).contains(text)) return d;
            Thread.sleep(50);
        }
        AnnouncementManager m = AnnouncementManager.instance;
        // On timeout the manager's show conditions are dumped, to tell which one held the dialog
        // back.
        throw new AssertionError("no dialog with " + text + " enabled=" + m.enabled + " activity=" + m.currentActivity
                + " canShow=" + m.canShow() + " fetching=" + m.fetching + " last=" + m.lastFetchTime + " pending=" + m.pendingAnnouncements
                + " focus=" + (m.currentActivity != null && m.currentActivity.hasWindowFocus()) + " lang=" + app.language.AppLanguage.isLanguageSelected(m.application));
    }

    static String awaitPref(AnnouncementManager manager, String key, String part) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The "" default makes a missing key read as not containing the part.
            String value = manager.preferences.getString(key, "");
            if (value.contains(part)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError(key + " without " + part);
    }

    static void awaitPrefGone(AnnouncementManager manager, String key, String part) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!manager.preferences.getString(key, "").contains(part)) return;
            Thread.sleep(50);
        }
        throw new AssertionError(key + " still has " + part);
    }

    static void awaitFile(Path file, String part) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Files.exists(file) && Files.readString(file).contains(part)) return;
            Thread.sleep(50);
        }
        throw new AssertionError(file + " without " + part);
    }

    /**
     * Collects TextView text depth first. Buttons are TextViews, so their labels are included, but
     * WebView content is not.
     */
    static String text(View view) {
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView) b.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(text(((ViewGroup) view).getChildAt(i)));
        return b.toString();
    }

    /**
     * Returns the first matching Button depth first, or null. contentEquals compares against the
     * CharSequence from getText.
     */
    static Button button(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button b = button(((ViewGroup) view).getChildAt(i), label);
            if (b != null) return b;
        }
        return null;
    }

    /**
     * The root itself is checked first, then children depth first.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T t = find(((ViewGroup) view).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }
}
