/*
 * When a dialog is dismissed, clears the browser's current-dialog reference and returns focus to
 * the country button, but only if the dismissed dialog is still the browser's current one.
 */
package tv.fenreren.android.livetv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** Restores focus when the browser's current dialog is dismissed. */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final AlertDialog dialog;
    public final LiveTvBrowser owner;

    public DialogDismissListener(LiveTvBrowser owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface ignored) {
        LiveTvBrowser browser = owner;
        Activity activity = browser.activity;
        // An older dialog dismissed after a newer one was opened leaves the newer reference in
        // place.
        if (browser.dialog == dialog) {
            browser.dialog = null;
            // Focus is not requested on an activity that is finishing or destroyed.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                browser.chooseCountryButton.requestFocus();
            }
        }
    }
}
