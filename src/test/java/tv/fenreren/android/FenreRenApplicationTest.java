package tv.fenreren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;

import app.control.InstallationId;
import app.diagnostics.DiagnosticsManager;
import app.dispatch.AnnouncementManager;
import app.updater.UpdateLifecycleTracker;
import onboarding.Onboarding;
import tv.fenreren.android.ui.BrandArtwork;
import tv.fenreren.android.ui.ThemeUtils;
import tv.fenreren.android.ui.WebViewWarmup;

/** J1/J2/J3/J105 through the manifest's Application, as Robolectric starts it (default @Config). */
@RunWith(RobolectricTestRunner.class)
public class FenreRenApplicationTest {
    @Test
    public void startSetsUpTheProcess() throws Exception {
        // No @Config application, so this is the manifest's application as Robolectric created it.
        FenreRenApplication app = (FenreRenApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AnnouncementManager.instance.application);
        assertNotNull(UpdateLifecycleTracker.current);
        assertNotNull(DiagnosticsManager.instance);
        assertSame(app, Onboarding.appContext);
        // TaskRunner(3) ran on the onboarding thread: store open, cohort and campaign chosen (J105).
        Onboarding.scheduler.submit(() -> { }).get();
        assertNotNull(Onboarding.database);
        assertEquals("new_install", Onboarding.cohort);
        assertEquals("internal_camp01", Onboarding.campaign);
        // Fonts load in the background; up to 5 s.
        for (int i = 0; i < 100 && !ThemeUtils.sFontsLoaded; i++) Thread.sleep(50);
        assertNotSame(Typeface.DEFAULT, ThemeUtils.regularTypeface);
        assertNotSame(Typeface.DEFAULT_BOLD, ThemeUtils.boldTypeface);
        // Clearing the cache makes each call read the stored id, so equal ids show it was stored.
        InstallationId.cachedId = null;
        String id = InstallationId.getInstallationId(app);
        assertTrue(id, InstallationId.isValidInstallId(id) && id.charAt(0) != '0');
        InstallationId.cachedId = null;
        assertEquals(id, InstallationId.getInstallationId(app));
        // Started activities are counted; the warm-up reports once, at the latest after 15 s (J2).
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Counts started activities: 1 after setup, 0 after stop.
        assertEquals(1, app.lifecycleState);
        screen.pause().stop();
        assertEquals(0, app.lifecycleState);
        // 16 s passes the 15 s fallback, so the warm-up must have started.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(WebViewWarmup.initStarted);
        if (BrandArtwork.cachedArtwork == null && BrandArtwork.artworkLoading) {
            // A load started by an earlier test's app in this sandbox never got its main looper back.
            BrandArtwork.artworkLoading = false;
            BrandArtwork.loadArtwork(app);
        }
        // Up to 5 s, idling the main looper so the load can finish.
        for (int i = 0; i < 100 && BrandArtwork.cachedArtwork == null; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(BrandArtwork.cachedArtwork);
    }
}
