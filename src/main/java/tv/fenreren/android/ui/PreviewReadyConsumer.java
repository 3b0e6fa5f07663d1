/*
 * Receives a Boolean that says whether a WebView can be used for the movie preview. When it is
 * true, this creates the WebView, places it in the container, configures it, installs the
 * JavaScript bridge and page client, and starts the current trailer. When it is false, or creation
 * throws, the unavailable state is shown.
 */
package tv.fenreren.android.ui;

import android.webkit.WebView;
import android.widget.LinearLayout;


import java.util.function.Consumer;

public final class PreviewReadyConsumer implements Consumer {
   public final MoviePreviewActivity activity;
   public final LinearLayout container;
   public final LinearLayout controls;

   public PreviewReadyConsumer(MoviePreviewActivity activity, LinearLayout container, LinearLayout controls) {
      this.activity = activity;
      this.container = container;
      this.controls = controls;
   }

   @Override
   public final void accept(Object value) {
      LinearLayout controls = this.controls;
      Boolean available = (Boolean)value;
      MoviePreviewActivity activity = this.activity;
      // A result that arrives after the activity is released, finishing or destroyed is ignored,
      // so nothing is built.
      if (!activity.released && !activity.isFinishing() && !activity.isDestroyed()) {
         if (available) {
            WebView webView;
            try {
               webView = activity.webView = WebViewWarmup.createWebView(activity);
            } catch (WebViewUnavailableException e) {
               activity.showUnavailable();
               // With no WebView, the first control takes focus.
               controls.getChildAt(0).requestFocus();
               return;
            }

            // -16777216 is 0xFF000000, which is opaque black.
            webView.setBackgroundColor(-16777216);
            WebView previewView = activity.webView;
            // Full width with zero height and weight 1, so the WebView takes the container's
            // leftover height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1.0F);
            this.container.addView(previewView, params);
            activity.webView.getSettings().setJavaScriptEnabled(true);
            activity.webView.getSettings().setDomStorageEnabled(true);
            activity.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            // File and content access are off, while JavaScript and DOM storage stay on.
            activity.webView.getSettings().setAllowFileAccess(false);
            activity.webView.getSettings().setAllowContentAccess(false);
            // Page scripts reach the bridge as the global PreviewBridge and call its event method.
            activity.webView.addJavascriptInterface(new PreviewBridge(activity), "PreviewBridge");
            activity.webView.setWebViewClient(new MoviePreviewWebClient(activity));
            activity.loadTrailer();
            // After a successful setup, the second control takes focus rather than the first.
            controls.getChildAt(1).requestFocus();
         } else {
            activity.showUnavailable();
         }
      }
   }

   /**
    * Delegates to the interface default.
    */
   public Consumer andThen(Consumer consumer) {
      return Consumer.super.andThen(consumer);
   }
}
