/*
 * Lets page JavaScript send events to the preview activity. WebView calls event on a background
 * thread, and each call is posted to the activity's handler as a PlayerTimeBridge task.
 */
package tv.fenreren.android.ui;

import android.webkit.JavascriptInterface;

import events.PlayerTimeBridge;

public final class PreviewBridge {
   public final MoviePreviewActivity activity;

   public PreviewBridge(MoviePreviewActivity activity) {
      this.activity = activity;
   }

   @JavascriptInterface
   public void event(int type, String value) {
      this.activity.handler.post(new PlayerTimeBridge(type, 8, this, value));
   }
}
