package tv.fenreren.android.updates;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

import app.updater.UpdatePolicy;

/**
 * The self-update screen: shows the available version and its release notes, downloads and
 * verifies the APK and opens the installer. The update is forced when the installed version code
 * is below the policy's minimum, e.g. installed 104 with minimum 105; then "later" is hidden.
 */
public final class UpdateActivity extends Activity {
    public static int REQUEST_CODE = 0;

    public UpdatePolicy policy;
    public boolean checking;
    public boolean resumed;
    public boolean awaitingInstaller;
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

    public void logFlowEvent(String event, String detail, JSONObject context) {
        throw new UnsupportedOperationException("not yet: Self-update: policy check, APK download and verification, update screen");
    }

    public int installedVersionCode() {
        throw new UnsupportedOperationException("not yet: Self-update: policy check, APK download and verification, update screen");
    }

    public void checkForUpdates() {
        throw new UnsupportedOperationException("not yet: Self-update: policy check, APK download and verification, update screen");
    }

    public void resumeOrDownload() {
        throw new UnsupportedOperationException("not yet: Self-update: policy check, APK download and verification, update screen");
    }

    public void showReadyToInstall(String note) {
        throw new UnsupportedOperationException("not yet: Self-update: policy check, APK download and verification, update screen");
    }

    public void launchInstaller() {
        throw new UnsupportedOperationException("not yet: Self-update: policy check, APK download and verification, update screen");
    }

    public void deferUpdate(String reason) {
        throw new UnsupportedOperationException("not yet: Self-update: policy check, APK download and verification, update screen");
    }

    public void checkReturnFromInstaller(boolean resumedNow) {
        throw new UnsupportedOperationException("not yet: Self-update: policy check, APK download and verification, update screen");
    }

    public boolean isForced() {
        throw new UnsupportedOperationException("not yet: Self-update: policy check, APK download and verification, update screen");
    }

    public void showDownloadError(Exception error) {
        throw new UnsupportedOperationException("not yet: Self-update: policy check, APK download and verification, update screen");
    }

    public void showMessage(String message) {
        throw new UnsupportedOperationException("not yet: Self-update: policy check, APK download and verification, update screen");
    }
}
