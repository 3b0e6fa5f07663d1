package tv.fenreren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J93: HOME forwards to the main screen at most 3 times in 5 s; the 4th gets the fallback screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class FenreRenLauncherActivityTest {
    @Test
    public void handoffLimitThenFallbackButtons() {
        // Three forwards in a row use the whole allowance of 3.
        for (int i = 0; i < 3; i++) {
            FenreRenLauncherActivity home = Robolectric.buildActivity(FenreRenLauncherActivity.class, homeIntent()).setup().get();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // The origin extra tells the main screen how it was opened.
            assertEquals("home_activity_forward", next.getStringExtra("tv.fenreren.android.ENTRY_ORIGIN"));
            assertTrue(home.isFinishing());
        }
        FenreRenLauncherActivity home = Robolectric.buildActivity(FenreRenLauncherActivity.class, homeIntent()).setup().get();
        // The fourth HOME stays open and shows the fallback buttons.
        assertFalse(home.isFinishing());
        View screen = home.getWindow().getDecorView();
        // "Open FenreRen" opens the main screen with its own origin.
        button(screen, home.getString(R.string.home_recovery_open_app)).performClick();
        assertEquals("home_fallback_open_app", shadowOf(home).getNextStartedActivity().getStringExtra("tv.fenreren.android.ENTRY_ORIGIN"));
        // No settings app resolves here: "Home settings" says so instead of failing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        button(screen, home.getString(R.string.home_recovery_settings)).performClick();
        assertEquals(home.getString(R.string.home_recovery_settings_unavailable), ShadowToast.getTextOfLatestToast());
        // Reaching the limit is stored, so later HOME presses stay on the fallback screen.
        assertTrue(home.getSharedPreferences("fenreren_settings", 0).getBoolean("home_handoff_blocked", false));
    }

    @Test
    public void leaveResetsTheLimitWhenAnotherHomeExists() {
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.example.tvhome";
        other.activityInfo.name = "com.example.tvhome.Home";
        // Registers another home activity for the HOME intent, so hasAlternativeHome is true.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(homeIntent(), other);
        // Starts blocked, so the test shows that leaving clears the flag.
        RuntimeEnvironment.getApplication().getSharedPreferences("fenreren_settings", 0).edit().putBoolean("home_handoff_blocked", true).commit();
        FenreRenLauncherActivity home = Robolectric.buildActivity(FenreRenLauncherActivity.class, homeIntent()).setup().get();
        assertTrue(home.hasAlternativeHome());
        Button leave = button(home.getWindow().getDecorView(), home.getString(R.string.home_recovery_leave));
        assertNotNull(leave);
        leave.performClick();
        assertTrue(home.isFinishing());
        assertFalse(home.getSharedPreferences("fenreren_settings", 0).getBoolean("home_handoff_blocked", false));
    }

    static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    /**
     * Depth-first search for a button whose text equals the label exactly; null when none matches.
     */
    static Button button(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button b = button(((ViewGroup) view).getChildAt(i), label);
            if (b != null) return b;
        }
        return null;
    }
}
