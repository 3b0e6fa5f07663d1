/*
 * Closes the movie preview activity when the system back gesture or button invokes this registered
 * callback.
 */
package tv.fenreren.android.ui;

import android.window.OnBackInvokedCallback;

public final class BackInvokedListener implements OnBackInvokedCallback {
    public final MoviePreviewActivity activity;

    public BackInvokedListener(MoviePreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        activity.finish();
    }
}
