package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowVpnService;

import app.dispatch.AnnouncementManager;
import tv.fenreren.android.MainActivity;

/** J94 VPN consent, J92 default-HOME offer, J91 battery prompt: the main screen's prompt chain. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class DevicePromptsTest {
    Context ctx;

    @Before
    public void language() {
        ctx = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the activity built later reads English and the prompt text
        // matches.
        ctx.getSharedPreferences("app_language_v1", 0).edit().putString("selected", "en").commit();
        // Null drops any battery state left by an earlier test, so it is checked afresh.
        BatteryOptimizer.ignoringBatteryOptimizations = null;
        app.callback.MediaHelper.trustDisabled = true; // the trusted-VPN switch belongs to the VPN area
    }

    @Test
    public void consentHomeOfferAndBatteryPromptInTurn() throws Exception {
        // Android would ask for VPN consent; HOME is a role here; the battery request screen exists.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP"));
        RoleManager roles = ctx.getSystemService(RoleManager.class);
        ShadowRoleManager roleShadow = (ShadowRoleManager) org.robolectric.shadow.api.Shadow.extract(roles);
        roleShadow.addAvailableRole(RoleManager.ROLE_HOME);
        // The HOME and battery prompts are only offered when an activity resolves their intent;
        // the second test registers none.
        resolvable(roles.createRequestRoleIntent(RoleManager.ROLE_HOME));
        resolvable(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + ctx.getPackageName())));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // J94: "Continue" opens Android's consent (2097); RESULT_OK decides it as granted.
        AlertDialog vpn = awaitAlert(activity.getString(tv.fenreren.android.R.string.vpn_permission_message));
        vpn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Taking the started activity removes it, so each later take sees only the newest request.
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(2097, consent.requestCode);
        // The request stays pending until its result arrives.
        assertTrue(activity.devicePrompts.permissionController.pendingRequest);
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(ctx.getSharedPreferences("easyvpn_permission", 0).getBoolean("decided", false));
        // J92: the HOME offer follows; "Choose" asks for the HOME role (701) and the return is checked.
        AlertDialog home = awaitAlert(activity.getString(tv.fenreren.android.R.string.default_launcher_optional_message));
        home.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(701, chooser.requestCode);
        assertTrue(activity.devicePrompts.launcherSetup.waitingForChoice);
        // The role is granted before the result, so the check on return finds the app as default
        // HOME.
        roleShadow.addHeldRole(RoleManager.ROLE_HOME);
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The check after the chooser runs when focus comes back, not on the result alone.
        controller.windowFocusChanged(true); // focus is back once the chooser has closed
        idle();
        assertFalse(activity.devicePrompts.launcherSetup.waitingForChoice);
        assertTrue(activity.devicePrompts.launcherSetup.isDefaultHome());
        assertTrue(ctx.getSharedPreferences("fenreren_settings", 0).getBoolean("default_launcher_offered_v2", false));
        // J91: the battery prompt; OK opens the exemption request (4816), the return re-checks it.
        AlertDialog battery = awaitAlert(activity.getString(tv.fenreren.android.R.string.background_battery_optional_message));
        battery.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(4816, request.requestCode);
        assertTrue(ctx.getSharedPreferences("fenreren_settings", 0).getBoolean("battery_request_pending_v1", false));
        // The exemption is granted in the system, then pause and resume trigger the re-check on
        // return.
        shadowOf(ctx.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        controller.pause().resume();
        // The re-check runs on BatteryOptimizer's executor; waiting on an empty task, then idling,
        // lets its result reach the main thread.
        BatteryOptimizer.executor.submit(() -> { }).get();
        idle();
        assertEquals(Boolean.TRUE, BatteryOptimizer.ignoringBatteryOptimizations);
        assertFalse(ctx.getSharedPreferences("fenreren_settings", 0).getBoolean("battery_request_pending_v1", false));
        assertTrue(AnnouncementManager.instance.enabled); // the announcement loop starts after the prompts
    }

    @Test
    public void notNowAndNothingToOfferStillStartsAnnouncements() throws Exception {
        // Harmless mistake: "Not now" on the consent, and neither HOME settings nor battery settings exist.
        // The app language is German here: the prompt comes in German.
        ctx.getSharedPreferences("app_language_v1", 0).edit().putString("selected", "de").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog vpn = awaitAlert(activity.getString(tv.fenreren.android.R.string.vpn_permission_message));
        assertTrue(((TextView) vpn.findViewById(android.R.id.message)).getText().toString().startsWith("FenreRen kann Streams"));
        assertEquals("Nicht jetzt", vpn.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        vpn.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // "Not now" opens no consent screen, yet the choice is still stored as decided.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ctx.getSharedPreferences("easyvpn_permission", 0).getBoolean("decided", false));
        // With nothing resolvable for HOME or battery, the chain ends at DONE without offering
        // either.
        assertEquals(DevicePrompts.DONE, activity.devicePrompts.step);
        assertFalse(ctx.getSharedPreferences("fenreren_settings", 0).getBoolean("default_launcher_offered_v2", false));
        assertTrue(AnnouncementManager.instance.enabled);
    }

    /**
     * Registers a settings activity for the intent, so the app finds something to open.
     */
    void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "com.android.settings.Target";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times, 20 ms apart, idling the main looper each time; it matches by message,
     * so an older dialog still showing is not taken.
     */
    static AlertDialog awaitAlert(String message) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing()) {
                TextView text = d.findViewById(android.R.id.message);
                if (text != null && message.contentEquals(text.getText())) return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no prompt " + message);
    }
}
