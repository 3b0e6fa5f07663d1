package tv.fenreren.android.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.bootstrap.BootstrapTask;
import app.proxy.ProxyAttestor;
import app.proxy.ProxyCatalogue;
import app.proxy.ProxyUtils;
import drataren.TaskRunner;
import server.StubServers;
import tv.fenreren.android.MainActivity;

/**
 * J68: the proxy settings screen, opened as a user reaches it (Network in the main screen's top
 * bar, then "Proxy settings"), over a catalogue (S9, relay-host.example/proxy.json) of three
 * proxies that this test writes, two of them with a TLS route (the S11 stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ProxySettingsActivityTest {
    /**
     * The file the test writes as the proxy catalogue; setUp rewrites it, so each test starts from
     * three proxies.
     */
    static final Path CATALOGUE = Paths.get("target/stub-data/relay-host.example/proxy.json");

    @Before
    public void setUp() throws Exception {
        StubServers.ensureRunning();
        Files.createDirectories(CATALOGUE.getParent());
        Files.write(CATALOGUE, ("{\"proxies\":[\"proxy-1.relay-host.example:3128\",\"proxy-2.relay-host.example:3128\","
                + "\"proxy-3.relay-host.example:3128\"],\"live-tv\":true,\"vod-movie\":true,\"vod-series\":false}").getBytes());
        Context app = RuntimeEnvironment.getApplication();
        // The start-up bootstrap (J71) loads the routes and schedules the catalogue fetch; it is
        // let finish before the test fetches the catalogue itself.
        new BootstrapTask(app, 1).run();
        // Waiting on an empty task on each executor lets the bootstrap's queued work run first.
        ProxyAttestor.executor.submit(() -> { }).get();
        ProxyCatalogue.executor.submit(() -> { }).get();
        // The test's own catalogue fetch; the one-proxy test runs it again after rewriting the
        // file.
        new TaskRunner(9).run();
        // The mode preferences are read once per process; each test has a fresh application.
        ProxyUtils.prefs = null;
        ProxyUtils.loadProxyMode(app);
        // Mode 0 is set both in memory and in storage; commit() writes synchronously, so the
        // screen reads 0 when it opens.
        ProxyUtils.mode = 0;
        ProxyUtils.prefs.edit().putInt("mode", 0).commit();
        // This uses the same class lock as any other code synchronizing on ProxyCatalogue.class.
        // Cleared cooldowns leave every proxy pickable, and a fixed current key lets "Pick
        // another" show a change.
        synchronized (ProxyCatalogue.class) {
            ProxyCatalogue.cooldowns.clear();
            ProxyCatalogue.currentKey = "proxy-1.relay-host.example:3128";
        }
    }

    @Test
    public void networkEntryOpensSettingsWhereModeTestAndPickWork() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        find(main.getWindow().getDecorView(), "Network").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), "Proxy settings").performClick();
        // Robolectric only records the started intent, so the screen is built from it below.
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ProxySettingsActivity.class.getName(), opened.getComponent().getClassName());

        ProxySettingsActivity screen = Robolectric.buildActivity(ProxySettingsActivity.class, opened).setup().get();
        View root = screen.getWindow().getDecorView();
        // The radio ids map to modes: 3100 is 0 (the default), 3101 is 1 and 3102 is 2, as the
        // asserts below show.
        assertTrue(((RadioButton) screen.findViewById(3100)).isChecked());
        assertTrue(screen.statusView.getText().toString(), screen.statusView.getText().toString().contains("Current proxy: proxy-1.relay-host.example:3128"));

        // Off: stored, and the screen redraws with it.
        ((RadioButton) screen.findViewById(3102)).performClick();
        assertEquals(2, ProxyUtils.mode);
        assertEquals(2, screen.getSharedPreferences("playback_proxy_settings", 0).getInt("mode", -1));
        assertTrue(screen.statusView.getText().toString().startsWith("Mode: Off"));
        ((RadioButton) screen.findViewById(3101)).performClick();
        assertEquals(1, ProxyUtils.mode);

        // Pick another: a different downloaded proxy becomes current; the button waits 700 ms.
        View another = find(root, "Pick another proxy");
        another.performClick();
        // The button is disabled at once and comes back only after its 700 ms wait.
        assertFalse(another.isEnabled());
        assertEquals("Selected a different proxy. New playback connections will use it.", screen.testHintView.getText().toString());
        assertFalse(ProxyCatalogue.currentKey.equals("proxy-1.relay-host.example:3128"));
        // idle() advances 800 ms, past that wait.
        idle();
        assertTrue(another.isEnabled());

        // The test fetches the catalogue through a routed proxy of the stand-in.
        find(root, "Test proxy connection").performClick();
        // This text is set before any network work starts.
        assertEquals("Connecting through the proxy\u2026", screen.statusView.getText().toString());
        // The test button is enabled again only when the check ends; polls up to 10 s.
        for (int i = 0; i < 100 && !screen.testButton.isEnabled(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(screen.testHintView.getText().toString(), screen.testHintView.getText().toString().startsWith("The proxy works: proxy-"));
        assertTrue(screen.statusView.getText().toString().contains("Proxy test passed"));

        // Debug list: stored, and shown at the next redraw.
        find(root, "Show the proxy list").performClick();
        assertTrue(screen.getSharedPreferences("playback_proxy_settings", 0).getBoolean("debug_list", false));
        // The debug list appears only at the next redraw, so one is forced here.
        screen.refreshStatus();
        assertTrue(screen.statusView.getText().toString().contains("\u2022 proxy-3.relay-host.example:3128"));
    }

    @Test
    public void pickAnotherWithOneProxyListedSaysSo() throws Exception {
        // A catalogue with only the current proxy, so there is nothing to switch to.
        Files.write(CATALOGUE, "[\"proxy-1.relay-host.example:3128\"]".getBytes());
        new TaskRunner(9).run();
        ProxySettingsActivity screen = Robolectric.buildActivity(ProxySettingsActivity.class).setup().get();
        find(screen.getWindow().getDecorView(), "Pick another proxy").performClick();
        // The list holds only the current proxy: nothing else is offered, which is no error.
        assertEquals("proxy-1.relay-host.example:3128", ProxyCatalogue.currentKey);
        assertTrue(screen.testHintView.getText().toString().startsWith("No different proxy"));
        // Lets the button's delayed re-enable run before the test ends.
        idle();
    }

    /**
     * 800 ms covers the 700 ms button wait.
     */
    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    /**
     * Depth-first, returning the first TextView whose text matches exactly; returns null when none
     * does, so a following click throws.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
