/*
 * Sends a back gesture to one of two activities by mode. Mode 0 calls
 * DvrPlayerActivity.onBackPressed and any other mode calls LiveTvActivity.handleBack; the held
 * activity must match that type or the cast throws.
 */
package tv.fenreren.android.livetv;

import android.app.Activity;
import android.window.OnBackInvokedCallback;

public final class BackInvokedHandler implements OnBackInvokedCallback {
  public final int mode;
  public final Activity activity;
  public BackInvokedHandler(Activity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }
  @Override public void onBackInvoked() {
    switch (mode) {
      case 0:
        ((DvrPlayerActivity) activity).onBackPressed();
        return;
      default:
        LiveTvActivity.handleBack((LiveTvActivity) activity);
        return;
    }
  }
}
