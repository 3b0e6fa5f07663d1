package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.fenreren.android.FenreRenApplication;

/** J99: with the Firebase settings in the resources, crash reporting starts and the keys reach Crashlytics. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingKeysTest {
    @Test
    public void startAndPlaybackKeysAreSet() {
        // There is no @Config application here, so the manifest's FenreRenApplication is used.
        FenreRenApplication app = (FenreRenApplication) RuntimeEnvironment.getApplication();
        SupportUtils.initCrashReporting(app);
        assertTrue(SupportUtils.crashReportingReady);
        // Sets the playback_engine and video_output keys checked below.
        PlayerUtils.setCrashlyticsKeys("exoplayer", "surface_view");
        Map<String, String> keys = FirebaseCrashlytics.getInstance().getCustomKeys();
        // app_version is the app's version name.
        assertEquals("1.2.125", keys.get("app_version"));
        assertEquals(app.getPackageName(), keys.get("installed_package"));
        assertEquals("exoplayer", keys.get("playback_engine"));
        assertEquals("surface_view", keys.get("video_output"));
    }
}
