package tv.fenreren.android.updates;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics.DiagnosticsManager;
import app.dispatch.DispatchRunnable;
import app.dispatch.WorkerTask;
import app.updater.UpdateActivityRunnable;
import app.updater.UpdateBackCallback;
import app.updater.UpdateLifecycleTracker;
import app.updater.UpdatePolicy;
import app.updater.UpdateSecurityException;
import app.updater.UpdateException;
import tv.fenreren.android.R;

/**
 * The self-update screen: shows the available version and its release notes, downloads and
 * verifies the APK and opens the installer. The update is forced when the installed version code
 * is below the policy's minimum, e.g. installed 104 with minimum 105; then "later" is hidden.
 */
public final class UpdateActivity extends Activity {
    public static int REQUEST_CODE = 0;

    /**
     * This is null until a valid policy arrives by intent or fetch. Most actions return early
     * while it is null.
     */
    public UpdatePolicy policy;
    /**
     * checking is true while a fetch, download or installer hand-over runs. It stops
     * resumeOrDownload and checkReturnFromInstaller from starting another step.
     */
    public boolean checking;
    public boolean resumed;
    /**
     * awaitingInstaller is set when the installer is opened, so onResume checks whether the new
     * version got installed.
     */
    public boolean awaitingInstaller;
    /**
     * apkFile is the downloaded file. Install is offered only while it still exists as a file.
     */
    public File apkFile;
    public final Handler handler = new Handler(android.os.Looper.getMainLooper());
    public SharedPreferences prefs;
    public TextView titleView;
    public TextView statusView;
    public ProgressBar progressBar;
    public View releaseNotesLabel;
    public TextView releaseNotesView;
    public Button updateButton;
    public View cancelButton;
    public View laterButton;
    public View installButton;
    /** Runs the policy fetch, the download and the installer hand-over off the main thread. */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is MODE_PRIVATE.
        prefs = getSharedPreferences("app_updates", 0);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(48, 48, 48, 48);
        titleView = new TextView(this);
        titleView.setTextSize(24);
        statusView = new TextView(this);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // Progress is shown out of 100 once known; until then the bar is indeterminate.
        progressBar.setIndeterminate(true);
        TextView notesLabel = new TextView(this);
        notesLabel.setText("What's new");
        releaseNotesLabel = notesLabel;
        releaseNotesView = new TextView(this);
        updateButton = button(getString(R.string.l10n_update_now), new UpdateActivityRunnable(this, 2));
        cancelButton = button("Cancel", new UpdateActivityRunnable(this, 4));
        laterButton = button("Later", new UpdateActivityRunnable(this, 3));
        installButton = button("Install", this::launchInstaller);
        // The order added is the on-screen order from top to bottom.
        for (View view : new View[] {titleView, statusView, progressBar, releaseNotesLabel, releaseNotesView,
                updateButton, installButton, laterButton, cancelButton}) {
            root.addView(view);
        }
        // Only the title, status and progress bar start visible; each step then shows its own
        // buttons.
        for (View view : new View[] {releaseNotesLabel, releaseNotesView, updateButton, installButton, laterButton, cancelButton}) {
            view.setVisibility(View.GONE);
        }
        setContentView(root);
        // From API 33 back goes through the dispatcher. Older versions use onBackPressed, which
        // runs the same callback.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, new UpdateBackCallback(this, 0));
        }
        String offered = getIntent().getStringExtra("available_policy");
        if (offered != null) {
            try {
                // A policy string that fails to parse counts as none, and a fresh check runs
                // instead.
                policy = new UpdatePolicy(offered, getPackageName());
            } catch (Exception invalid) {
                policy = null;
            }
        }
        if (policy != null && policy.isUpdateAvailable(installedVersionCode())) {
            // The policy came with the intent: show the offer without fetching it again.
            new WorkerTask(this, null, null, null, 4).run();
        } else {
            checkForUpdates();
        }
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Coming back from the installer screen re-checks the installed version.
        if (awaitingInstaller) {
            checkReturnFromInstaller(true);
        }
    }

    /**
     * The installer session's answer (installPackage's PendingIntent): an app that is not the
     * system installer gets STATUS_PENDING_USER_ACTION, whose EXTRA_INTENT asks the user to confirm;
     * a failure, e.g. STATUS_FAILURE_ABORTED, offers the install again.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent with no status extra counts as success and changes nothing. Success itself is
        // confirmed on resume by the version code.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The confirmation screen comes from the installer's own intent. awaitingInstaller
            // stays set, so the return is checked in onResume.
            startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            awaitingInstaller = false;
            showMessage(getString(R.string.update_retry_install_message));
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Before API 33, back takes the same path as the dispatcher callback.
        new UpdateBackCallback(this, 0).onBackInvoked();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the running task and drops any queued ones when the screen goes
        // away.
        worker.shutdownNow();
        super.onDestroy();
    }

    /** One step of the update flow for the diagnostics log, e.g. ("update_deferred", "user", null). */
    public void logFlowEvent(String event, String detail, JSONObject context) {
        try {
            // context is copied through its JSON text, so the caller's object is not changed.
            JSONObject data = context != null ? new JSONObject(context.toString()) : new JSONObject();
            // installed is read fresh for every event.
            data.put("event", event).put("detail", detail).put("installed", installedVersionCode());
            if (policy != null) data.put("latest", policy.latestVersionCode).put("forced", isForced());
            DiagnosticsManager.recordCriticalEvent("update_flow", data);
        } catch (JSONException ignored) {
        }
    }

    /** The running app's version code from the package manager (146 for 1.2.125). */
    @SuppressWarnings("deprecation")
    public int installedVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists from API 28. The int cast keeps only its low 32 bits,
            // which is versionCode.
            return Build.VERSION.SDK_INT >= 28 ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception error) {
            // An unreadable package gives 0, which is below any positive minimum and so makes the
            // update forced.
            return 0;
        }
    }

    /** Fetches the policy off the main thread (falling back to the saved one); UiTask(3) gets the result. */
    public void checkForUpdates() {
        checking = true;
        titleView.setText("Checking for updates…");
        statusView.setText(R.string.l10n_please_wait_a_moment);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        worker.execute(new UpdateActivityRunnable(this, 5));
    }

    /** "Update now" / "Try again": reuses a verified file or resumes the partial download. */
    public void resumeOrDownload() {
        // Ignored with no policy or while another step runs, so repeated presses start only one
        // download.
        if (policy == null || checking) return;
        // A file left from an earlier download goes straight to the installer.
        if (apkFile != null && apkFile.isFile()) {
            launchInstaller();
            return;
        }
        // checking is set before the worker starts; showDownloadError clears it on failure.
        checking = true;
        logFlowEvent("update_download_requested", "user", null);
        titleView.setText(R.string.l10n_downloading_update);
        statusView.setText(R.string.l10n_please_wait_a_moment);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        updateButton.setVisibility(View.GONE);
        laterButton.setVisibility(View.GONE);
        installButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        // Cancel is the only button shown during the download, so it takes the focus.
        cancelButton.requestFocus();
        worker.execute(new DispatchRunnable(this, policy, (String) null, 18));
    }

    /** The verified APK is in place: offer "Install" (and "later" unless forced). */
    public void showReadyToInstall(String note) {
        progressBar.setVisibility(View.GONE);
        titleView.setText("Update ready to install");
        String message = getString(R.string.l10n_version_1_s_of_2_s_is_available,
                policy.latestVersionName, getString(R.string.app_name));
        // A note, when given, follows the version line after a blank line.
        statusView.setText(note != null ? message + "\n\n" + note : message);
        updateButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        laterButton.setVisibility(isForced() ? View.GONE : View.VISIBLE);
        installButton.setVisibility(View.VISIBLE);
        installButton.requestFocus();
    }

    /** Hands the verified file to the system installer off the main thread (DispatchRunnable 19). */
    public void launchInstaller() {
        // This needs both a file and a policy; without either nothing happens.
        if (apkFile == null || policy == null) return;
        // awaitingInstaller makes onResume check the version when the user comes back, and
        // checking blocks other actions until then.
        awaitingInstaller = true;
        checking = true;
        titleView.setText("Opening installer…");
        worker.execute(new DispatchRunnable(this, apkFile, policy, 19));
    }

    /**
     * "Later", back or cancel. An optional update is put off for an hour; a forced one cannot be
     * put off, so the app closes instead (the gate stays in force).
     */
    public void deferUpdate(String reason) {
        logFlowEvent(reason, isForced() ? "forced" : "optional", null);
        // A forced update closes this activity and those below it in the task instead of returning
        // to the app.
        if (policy != null && isForced()) {
            finishAffinity();
            return;
        }
        UpdateLifecycleTracker.suppress(true);
        finish();
    }

    /** Back from the installer while still on the old version: offer the install again. */
    public void checkReturnFromInstaller(boolean resumedNow) {
        // This runs only with an installer hand-over pending, a known policy and no step running.
        // The flag is cleared first, so one return is handled once.
        if (!awaitingInstaller || policy == null || checking) return;
        awaitingInstaller = false;
        // Installed at or above the latest version means the install went through, e.g. 105
        // against latest 105.
        if (installedVersionCode() >= policy.latestVersionCode) {
            logFlowEvent("update_installed", "version_" + installedVersionCode(), null);
            finish();
            return;
        }
        logFlowEvent("update_install_not_finished", resumedNow ? "resumed" : "checked", null);
        // A file still on disk is offered again; otherwise the offer is rebuilt as it is at start.
        if (apkFile != null && apkFile.isFile()) {
            showReadyToInstall("The update was not installed yet.");
        } else {
            new WorkerTask(this, null, null, null, 4).run();
        }
    }

    public boolean isForced() {
        // Forced only below the minimum: 104 against minimum 105 is forced, and 105 is optional.
        // With no policy the update is never forced.
        return policy != null && installedVersionCode() < policy.minimumVersionCode;
    }

    /** The download or verification failed: say why and offer "Try again" (and "later" unless forced). */
    public void showDownloadError(Exception error) {
        checking = false;
        // Only the two update exception types carry a reason. Any other error logs its class name.
        String reason = error instanceof UpdateSecurityException ? ((UpdateSecurityException) error).policy
                : error instanceof UpdateException ? ((UpdateException) error).policy : null;
        logFlowEvent("update_download_failed", reason != null ? reason : error.getClass().getSimpleName(), null);
        titleView.setText("Update failed");
        // Only a failed verification says the file was deleted. Every other failure gets the
        // connection message.
        statusView.setText(error instanceof UpdateSecurityException
                ? "The downloaded update did not pass verification (" + reason + ") and was deleted."
                : "The update could not be downloaded. Check the connection and try again.");
        showRetry();
    }

    public void showMessage(String message) {
        statusView.setText(message);
        progressBar.setVisibility(View.GONE);
        // With a file still on disk, the message comes with Install instead of Try again.
        if (apkFile != null && apkFile.isFile()) {
            installButton.setVisibility(View.VISIBLE);
            laterButton.setVisibility(isForced() ? View.GONE : View.VISIBLE);
            installButton.requestFocus();
        } else {
            showRetry();
        }
    }

    private void showRetry() {
        progressBar.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        installButton.setVisibility(View.GONE);
        // The update button is relabelled "Try again" and enabled again.
        updateButton.setText("Try again");
        updateButton.setEnabled(true);
        // Without a policy there is nothing to retry, so only Later shows, and it takes the focus.
        updateButton.setVisibility(policy != null ? View.VISIBLE : View.GONE);
        laterButton.setVisibility(policy != null && isForced() ? View.GONE : View.VISIBLE);
        (policy != null ? updateButton : laterButton).requestFocus();
    }
}
