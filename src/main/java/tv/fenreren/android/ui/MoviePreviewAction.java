/*
 * Runs one of the preview screen's actions, chosen by the action code: 0 closes the activity, 1
 * toggles trailer playback in the WebView, 2 moves to the next trailer, and any other code
 * replays.
 */
package tv.fenreren.android.ui;

import android.webkit.WebView;

public final class MoviePreviewAction implements Runnable {
   public final int action;
   public final MoviePreviewActivity activity;

   public MoviePreviewAction(MoviePreviewActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void run() {
      int action = this.action;
      MoviePreviewActivity activity = this.activity;
      switch(action) {
         case 0:
            activity.finish();
            return;
         case 1: {
            WebView webView = activity.webView;
            // Skipped when there is no WebView or the activity is released.
            if (webView != null && !activity.released) {
               // The script pauses when the page player reports state 1 and plays for any other
               // state. It does nothing while the player object or getPlayerState is absent.
               webView.evaluateJavascript("if(player&&player.getPlayerState){if(player.getPlayerState()==1)player.pauseVideo();else player.playVideo();}", null);
            }
            return;
         }
         case 2:
            // Wraps around: with 3 trailers, index 2 moves to 0.
            activity.trailerIndex = (activity.trailerIndex + 1) % activity.trailers.size();
            activity.loadTrailer();
            return;
         default:
            activity.replay();
      }
   }
}
