package app.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.bridge.MultiTypeHolder;
import app.check.InsetsPaddingListener;
import tv.fenreren.android.updates.UpdateActivity;

/**
 * J85-J88 against the update stand-in (S13, files.example): the policy and the APK are files the
 * test writes under target/stub-data/files.example/; the APK is an aapt-built package
 * (tv.fenreren.android, versionCode 200) from src/test/resources/updates/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateFlowTest {
    static final Path DATA = Paths.get("target/stub-data/files.example/updates/android");
    static final String PKG = "tv.fenreren.android";
    byte[] apk;

    @Before
    public void setUp() throws Exception {
        server.StubServers.ensureRunning();
        try (InputStream in = getClass().getResourceAsStream("/updates/update-200.apk")) {
            apk = in.readAllBytes();
        }
        Files.createDirectories(DATA);
    }

    /** Later tests of the same run share the stand-in: they must not find an update waiting. */
    @org.junit.After
    public void tearDown() throws Exception {
        Files.deleteIfExists(DATA.resolve(PKG + ".json"));
    }

    static String sha(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // b & 0xff stops a negative byte from printing as ffffffff. %02x pads to two digits, so
        // byte -1 prints as "ff" and 5 as "05".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * In these tests a latest of 146 reads as up to date, a minimum of 150 forces the update and a
     * minimum of 100 does not.
     */
    static String policy(int latest, int minimum, String apkName, String sha) {
        return "{\"schemaVersion\":1,\"packageName\":\"" + PKG + "\",\"enabled\":true,\"latestVersionCode\":" + latest
                + ",\"minimumVersionCode\":" + minimum + ",\"latestVersionName\":\"1.3.0\",\"apkUrl\":\"https://files.example/updates/android/"
                + apkName + "\",\"sha256\":\"" + sha + "\",\"releaseNotes\":\"Faster guide\"}";
    }

    /** Serves the policy at /updates/android/tv.fenreren.android.json and the APK bytes under apkName. */
    void serve(String policyJson, String apkName, byte[] bytes) throws Exception {
        // A null apkName leaves the APK from an earlier write in place; only the policy is
        // rewritten.
        if (apkName != null) Files.write(DATA.resolve(apkName), bytes);
        Files.write(DATA.resolve(PKG + ".json"), policyJson.getBytes("UTF-8"));
    }

    /**
     * The host's APK parser: Robolectric cannot read an archive, so the test tells it what the
     * aapt-built file declares (tv.fenreren.android, versionCode 200) and that it is signed by the
     * same key as the installed app, for the paths the downloader verifies.
     */
    static void hostParsesDownloads(Context context) {
        // The installed app and every parsed download carry the same signature. The value only has
        // to match itself.
        android.content.pm.Signature key = new android.content.pm.Signature("0a1b2c3d");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.getInternalMutablePackageInfo(PKG).signatures = new android.content.pm.Signature[] {key};
        File dir = new File(context.getFilesDir(), "app-update");
        // Both names are registered, because the downloader checks the file under either one.
        for (String name : new String[] {"update.part", "update.apk"}) {
            android.content.pm.PackageInfo parsed = new android.content.pm.PackageInfo();
            parsed.packageName = PKG;
            parsed.setLongVersionCode(200);
            parsed.applicationInfo = new android.content.pm.ApplicationInfo();
            parsed.applicationInfo.packageName = PKG;
            parsed.signatures = new android.content.pm.Signature[] {key};
            pm.setPackageArchiveInfo(new File(dir, name).getAbsolutePath(), parsed);
        }
    }

    static ActivityController<UpdateActivity> screen(String policyJson) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), UpdateActivity.class);
        // Without the extra, the screen fetches the policy itself (J86).
        if (policyJson != null) intent.putExtra("available_policy", policyJson);
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup();
    }

    static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    /** Runs the screen's worker and main looper until the flow settles (checking cleared). */
    static void settle(UpdateActivity activity) throws Exception {
        // At most 200 × 50 ms, about 10 s, before the test fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling, so results the worker posted to the main thread have run.
            if (!activity.checking) return;
            Thread.sleep(50);
        }
        fail("update flow did not settle");
    }

    /** J86: the screen opened without a policy fetches it from S13 and offers the update it validated. */
    @Test
    public void j86ScreenFetchesPolicyFromServer() throws Exception {
        serve(policy(200, 100, "fetch-200.apk", sha(apk)), "fetch-200.apk", apk);
        UpdateActivity activity = screen(null).get();
        settle(activity);
        assertNotNull(activity.policy);
        assertEquals(200, activity.policy.latestVersionCode);
        assertEquals("Update available", text(activity.titleView));
        assertTrue(activity.prefs.getString("policy", "").contains("fetch-200.apk"));
        // An up-to-date policy closes the screen.
        serve(policy(146, 100, "fetch-200.apk", sha(apk)), null, null);
        UpdateActivity second = screen(null).get();
        settle(second);
        assertTrue(second.isFinishing());
    }

    /** J87: a partial file is resumed with a Range request and the whole file passes SHA-256. */
    @Test
    public void j87ResumesPartialDownloadAndVerifies() throws Exception {
        // The served copy has its first 200 bytes zeroed: only a resumed download (bytes=200-)
        // on top of the correct 200 bytes already on disk hashes to the policy's SHA-256.
        byte[] served = apk.clone();
        Arrays.fill(served, 0, 200, (byte) 0);
        String json = policy(200, 100, "resume-200.apk", sha(apk));
        serve(json, "resume-200.apk", served);
        UpdateActivity activity = screen(json).get();
        File dir = new File(activity.getFilesDir(), "app-update");
        dir.mkdirs();
        Files.write(new File(dir, "update.part").toPath(), Arrays.copyOf(apk, 200));
        // Writes this policy's fingerprint beside the partial file, so the download takes it as
        // resumable.
        UpdateDownloader.writeMetadata(new File(dir, "update.part.meta"), UpdateDownloader.buildFingerprint(activity, activity.policy));
        // Registered once the screen exists, because the paths come from its files directory.
        hostParsesDownloads(activity);
        File result = UpdateDownloader.downloadUpdate(activity, activity.policy, new MultiTypeHolder(23, activity));
        assertArrayEquals(apk, Files.readAllBytes(result.toPath()));
        assertEquals(new File(dir, "update.apk"), result);
        assertFalse(new File(dir, "update.part").exists());
        // The verified file goes to the host's package installer as one committed session.
        InsetsPaddingListener.installPackage(activity, result, activity.policy);
        java.util.List<PackageInstaller.SessionInfo> sessions =
                activity.getPackageManager().getPackageInstaller().getAllSessions();
        // A single session: the install is committed once.
        assertEquals(1, sessions.size());
        assertEquals(PKG, sessions.get(0).getAppPackageName());
    }

    /** J87: a tampered APK (wrong SHA-256) is refused and deleted; nothing is handed to the installer. */
    @Test
    public void j87RefusesTamperedApk() throws Exception {
        byte[] tampered = apk.clone();
        // XOR 0x55 (01010101) flips four bits of the last byte. The hash changes while the size
        // stays the same.
        tampered[tampered.length - 1] ^= 0x55;
        String json = policy(200, 100, "tampered-200.apk", sha(apk));
        serve(json, "tampered-200.apk", tampered);
        UpdateActivity activity = screen(json).get();
        try {
            UpdateDownloader.downloadUpdate(activity, activity.policy, new MultiTypeHolder(23, activity));
            fail("tampered update accepted");
        } catch (UpdateSecurityException refused) {
            // The refusal reason travels in the field named policy.
            assertEquals("checksum_mismatch", refused.policy);
        }
        File dir = new File(activity.getFilesDir(), "app-update");
        assertFalse(new File(dir, "update.apk").exists());
        // Both names are removed, so no tampered bytes are left to resume from.
        assertFalse(new File(dir, "update.part").exists());
        // A file changed on disk after download is refused at the installer hand-over too.
        File swapped = new File(dir, "update.apk");
        // Tampered bytes under the verified name check that the hand-over hashes the file again.
        Files.write(swapped.toPath(), tampered);
        try {
            InsetsPaddingListener.installPackage(activity, swapped, activity.policy);
            fail("tampered file handed to the installer");
        } catch (UpdateSecurityException refused) {
            assertEquals("checksum_mismatch", refused.policy);
        }
        // No installer session was opened for the refused file.
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    /** J87: the installer session's answers: pending user action starts its confirmation; a failure offers the install again. */
    @Test
    public void j87InstallerAnswers() throws Exception {
        ActivityController<UpdateActivity> controller = screen(policy(200, 100, "answer-200.apk", sha(apk)));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // pause, newIntent, resume: the installer's status intent reaches an activity that is
        // already running.
        controller.pause().newIntent(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm)).resume();
        // The nested confirmation intent is started as it came.
        assertEquals(confirm.getAction(), shadowOf(controller.get()).getNextStartedActivity().getAction());
        controller.get().awaitingInstaller = true;   // as after the hand-over; the answer comes before the resume
        controller.pause().newIntent(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED)).resume();
        assertEquals(controller.get().getString(tv.fenreren.android.R.string.update_retry_install_message), text(controller.get().statusView));
    }

    /** J88: available (with later), forced (no later, back exits), downloading, verifying, error. */
    @Test
    public void j88ScreenStates() throws Exception {
        String optional = policy(200, 100, "screen-200.apk", sha(apk));
        UpdateActivity available = screen(optional).get();
        assertEquals("Update available", text(available.titleView));
        assertTrue(text(available.statusView).contains("1.3.0"));
        assertEquals("Faster guide", text(available.releaseNotesView));
        assertEquals(View.VISIBLE, available.updateButton.getVisibility());
        assertEquals(View.VISIBLE, available.laterButton.getVisibility());
        available.laterButton.performClick();
        assertTrue(available.isFinishing());
        // "Later" leaves either no tracker or one that holds checks back until a future time.
        assertTrue(UpdateLifecycleTracker.current == null || UpdateLifecycleTracker.current.suppressUntil > SystemClock.elapsedRealtime());

        UpdateActivity forced = screen(policy(200, 150, "screen-200.apk", sha(apk))).get();
        assertTrue(forced.isForced());
        assertEquals(View.GONE, forced.laterButton.getVisibility());
        assertTrue(text(forced.statusView).contains("Please update to continue"));
        // A forced screen has no "later", and back finishes it.
        forced.onBackPressed();
        assertTrue(forced.isFinishing());

        // Downloading, then verifying, then the refused (tampered) file gives the error state.
        byte[] tampered = apk.clone();
        // One flipped bit in byte 10 is enough to fail the hash.
        tampered[10] ^= 0x01;
        serve(optional, "screen-200.apk", tampered);
        UpdateActivity screen = screen(optional).get();
        screen.updateButton.performClick();
        // The title may use three dots or the ellipsis character; both are accepted.
        assertEquals("Downloading update…", text(screen.titleView).replace("...", "…"));
        assertEquals(View.GONE, screen.laterButton.getVisibility());
        assertEquals(View.VISIBLE, screen.cancelButton.getVisibility());
        // Running the status step by hand moves the screen into the verifying state.
        new UpdateStatusRunnable(new MultiTypeHolder(23, screen), 0).run();
        assertEquals("Verifying update…", text(screen.titleView));
        // Then waits for the worker to finish the verification, which ends in refusal.
        settle(screen);
        assertEquals("Update failed", text(screen.titleView));
        assertTrue(text(screen.statusView).contains("checksum_mismatch"));
        assertEquals("Try again", screen.updateButton.getText().toString());
        assertEquals(View.VISIBLE, screen.laterButton.getVisibility());
    }

    /** J85: a resume checks S13 at most hourly; an offered update opens the screen with the policy. */
    @Test
    public void j85ChecksOnResumeAtMostHourly() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        UpdateLifecycleTracker tracker = new UpdateLifecycleTracker();
        // Set as current, so the static entry point uses this tracker.
        UpdateLifecycleTracker.current = tracker;
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        markLanguageChosen(host);
        tracker.resumedActivity = host;

        serve(policy(146, 100, "hourly.apk", sha(apk)), null, null);
        // false: no screen was opened yet. The check goes on in the background, seen as
        // refreshing.
        assertFalse(UpdateLifecycleTracker.checkAndRefresh(host));
        assertTrue(tracker.refreshing);
        waitRefresh(tracker);
        // A finished check holds the next one back for a while.
        assertTrue(tracker.suppressUntil > SystemClock.elapsedRealtime());
        assertNull(shadowOf(host).getNextStartedActivity());

        // A resume within the hour does not check again.
        serve(policy(200, 100, "hourly-200.apk", sha(apk)), "hourly-200.apk", apk);
        UpdateLifecycleTracker.checkAndRefresh(host);
        // Within the hour refreshing stays false, so no new check was started.
        assertFalse(tracker.refreshing);

        // An hour later the delayed check runs and the update screen opens with the policy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_600_000L));
        assertTrue(tracker.refreshing);
        waitRefresh(tracker);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("available_policy").contains("hourly-200.apk"));
        assertTrue(UpdateLifecycleTracker.checkAndRefresh(host));
    }

    static void markLanguageChosen(Context context) throws Exception {
        // AppLanguage's store: a chosen language is what lets update checks run.
        context.getSharedPreferences("app_language_v1", 0).edit().putString("selected", "en").commit();
    }

    static void waitRefresh(UpdateLifecycleTracker tracker) throws Exception {
        // Sleeps before idling, so results the worker posts run on the main looper. At most about
        // 10 s.
        for (int i = 0; i < 200 && tracker.refreshing; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(tracker.refreshing);
    }
}
