/*
 * Runs one deferred job for a VodPlayerPane, chosen by the action code. Several codes form a stall
 * watchdog. Action 3 marks playback as started and posts retryTask on the pane's handler, and the
 * default code re-posts it. Action 1 is the check itself: it re-posts itself until 45 s have
 * passed, then asks the source loader to recover. The other codes reload sources, show provider
 * errors, hide overlay controls, open the quality picker and tear down views. Every action reads
 * and writes pane fields directly, with no locking.
 */
package tv.fenreren.android.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import android.widget.Toast;
import app.control.ProxyRequests;
import app.proxy.PlaybackController;
import telemetry.PlaybackTracker;

import java.util.ArrayList;
import java.util.concurrent.Future;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.R;

public final class PlayerTask implements Runnable {
   public final int action;
   public final VodPlayerPane player;

   public PlayerTask(VodPlayerPane player, int action) {
      this.action = action;
      this.player = player;
   }

   @Override
   public final void run() {
      switch(this.action) {
         case 0: {
            VodPlayerPane player = this.player;
            // Reports only when the pane is open, no native player view exists and no load is
            // pending. It logs the event and then reports decode status "exhausted".
            if (!player.closed && player.playerView == null && !player.loading) {
               PlaybackTracker analytics = player.analytics;
               analytics.logEvent("proxy_webview_unavailable", new Bundle());
               player.onDecodeStatus("exhausted");
            }
            return;
         }
         case 1: {
            VodPlayerPane player = this.player;
            PlayerTask stallCheck = player.retryTask;
            Handler handler = player.handler;
            // Skipped while the pane is closed, recovering or just reset, and while the tracker
            // reports paused or seeking. A null tracker counts as neither paused nor seeking.
            if (!player.closed && !player.recovering && !player.recoveryReset) {
               PlayerDiagnosticsBridge tracker = player.playbackTracker;
               if ((tracker == null || !tracker.paused) && (tracker == null || !tracker.seeking)) {
                  // Wait until 45 s have passed since the load started before failing over.
                  long remaining;
                  // A lastSeek of 0 gives no wait, so the check moves straight to recovery.
                  if (player.lastSeek == 0L) {
                     remaining = 0L;
                  } else {
                     // For example, if lastSeek was 10 s ago, 35000 ms remain and the check is
                     // posted again for then.
                     remaining = 45000L - (SystemClock.elapsedRealtime() - player.lastSeek);
                  }
                  if (remaining > 0L) {
                     // Removing first leaves only one pending copy of the check on the handler.
                     handler.removeCallbacks(stallCheck);
                     handler.postDelayed(stallCheck, remaining);
                  } else {
                     PlaybackController sourceLoader = player.sourceLoader;
                     // Recovery is tried only while the loader has not reported playing.
                     if (!sourceLoader.playingReported) {
                        sourceLoader.tryRecover(null, false);
                     }
                  }
               }
            }
            return;
         }
         case 2:
            // A local source is restarted in place: loadGeneration is bumped, the running load is
            // cancelled, and beginLoad starts again with loading cleared.
            if (this.player.localSource != null) {
               if (!this.player.closed) {
                  ++this.player.loadGeneration;
                  Future loadTask = this.player.loadTask;
                  if (loadTask != null) {
                     loadTask.cancel(true);
                  }

                  this.player.loading = false;
                  this.player.beginLoad();
               }
            } else if (!this.player.closed) {
               // A remote source first has its state captured. Then every part of the current
               // playback is torn down: load flags, the pending timeout, the native player view,
               // recovery flags, the tracker and the error panel. After that the WebView is made
               // visible again and resolverTask resolves the source afresh.
               this.player.captureState();
               ++this.player.loadGeneration;
               this.player.loading = false;
               this.player.directPlayback = false;
               this.player.ready = false;
               Future loadTask = this.player.loadTask;
               if (loadTask != null) {
                  loadTask.cancel(true);
               }

               this.player.handler.removeCallbacks(this.player.timeoutTask);
               VideoPlayerView playerView = this.player.playerView;
               if (playerView != null) {
                  // The field is cleared before close, so pane checks on playerView already see no
                  // native player.
                  this.player.playerView = null;
                  playerView.close();
                  ViewParent parent = playerView.getParent();
                  if (parent instanceof ViewGroup) {
                     ((ViewGroup)parent).removeView(playerView);
                  }
               }

               this.player.recovering = false;
               this.player.recoveryReset = false;
               this.player.resumeTime = 0L;
               this.player.playbackTracker.reset();
               LinearLayout errorPanel = this.player.errorPanel;
               if (errorPanel != null) {
                  this.player.removeView(errorPanel);
                  this.player.errorPanel = null;
               }

               this.player.progressTracker.dirty = false;
               // Visibility 0 is View.VISIBLE, so the WebView and the remote cursor return for the
               // new resolve.
               this.player.webView.setVisibility(0);
               View remoteCursor = this.player.remoteCursor;
               if (remoteCursor != null) {
                  remoteCursor.setVisibility(0);
               }

               this.player.resolverTask.run();
            }

            return;
         case 3: {
            VodPlayerPane player = this.player;
            PlayerTask stallCheck = player.retryTask;
            Handler handler = player.handler;
            // Logs the provider and stream only when hasStarted was already set. A run that finds
            // hasStarted false logs nothing.
            if (player.hasStarted) {
               PlaybackTracker analytics = player.analytics;
               PlaybackController sourceLoader = player.sourceLoader;
               analytics.logPlayback(sourceLoader.currentProvider, sourceLoader.currentStream);
            }
            player.hasStarted = true;
            player.recovering = false;
            LinearLayout errorPanel = player.errorPanel;
            if (errorPanel != null) {
               player.removeView(errorPanel);
               player.errorPanel = null;
            }
            player.recoveryReset = false;
            player.resumeTime = 0L;
            player.playbackTracker.reset();
            handler.removeCallbacks(stallCheck);
            // Waits the longer of 15 s and stallTimeout(): 10000 still waits 15000 ms, and 30000
            // waits 30000 ms.
            handler.postDelayed(stallCheck, Math.max(15000L, player.stallTimeout()));
            return;
         }
         case 4:
            this.player.closePlayer();
            this.player.eventLogger.run();
            return;
         case 5:
            this.player.focusPlayer();
            this.player.showControls();
            return;
         case 6:
            // Hides overlay controls (8 is View.GONE). Cast and exit-fullscreen are always hidden.
            // The seek row is hidden unless rewind or forward has focus. Each track button is
            // hidden only while no options dialog is showing and that button lacks focus, so a
            // control that holds focus stays on screen.
            View audioButton = this.player.audioButton;
            View qualityButton = this.player.qualityButton;
            View sizeButton = this.player.sizeButton;
            View subtitlesButton = this.player.subtitlesButton;
            View seekRow = this.player.seekRow;
            View castButton = this.player.castButton;
            if (castButton != null) {
               castButton.setVisibility(8);
            }

            View exitFullscreenButton = this.player.exitFullscreenButton;
            if (exitFullscreenButton != null) {
               exitFullscreenButton.setVisibility(8);
            }

            if (seekRow != null && !this.player.rewindButton.hasFocus() && !this.player.forwardButton.hasFocus()) {
               seekRow.setVisibility(8);
            }

            TrackOptionsDialog optionsBridge = this.player.optionsBridge;
            if (optionsBridge != null && optionsBridge.dialog == null) {
               if (subtitlesButton != null && !subtitlesButton.hasFocus()) {
                  subtitlesButton.setVisibility(8);
               }

               if (sizeButton != null && !sizeButton.hasFocus()) {
                  sizeButton.setVisibility(8);
               }

               if (qualityButton != null && !qualityButton.hasFocus()) {
                  qualityButton.setVisibility(8);
               }

               if (audioButton != null && !audioButton.hasFocus()) {
                  audioButton.setVisibility(8);
               }
            }

            return;
         case 7: {
            MainActivity activity = this.player.activity;
            // The logger and toast run only while the activity is neither finishing nor destroyed.
            // Duration 1 is Toast.LENGTH_LONG.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
               this.player.eventLogger.run();
               Toast.makeText(activity, activity.getText(R.string.player_webview_unavailable), 1).show();
            }
            return;
         }
         case 8:
            // Fails the load only if it is still pending, and leaves a finished load alone.
            if (this.player.loading) {
               this.player.failPendingLoad();
            }

            return;
         case 9: {
            WebView webView = this.player.webView;
            // The page is blanked only when the pane is open and the WebView is neither kept nor
            // destroyed. The error is shown in every case.
            if (!this.player.closed && !this.player.keepWebView && !this.player.webViewDestroyed) {
               webView.stopLoading();
               webView.loadUrl("about:blank");
            }

            this.player.showError("The provider could not verify this streaming connection. Please try another source.");
            return;
         }
         case 10:
            this.player.layoutControls();
            return;
         case 11: {
            VodPlayerPane player = this.player;
            PlaybackProgressTracker webSession = player.progressTracker;
            // The progress tracker is muted and its queued callbacks are cleared before the
            // WebView is destroyed.
            webSession.suppressed = true;
            webSession.pendingCallbacks.clear();
            player.destroyWebView();
            return;
         }
         case 12:
            // The flag is cleared even when the pane is closed or already loading and no new load
            // starts.
            this.player.retryPending = false;
            if (!this.player.closed && !this.player.loading) {
               this.player.beginLoad();
               return;
            }

            return;
         case 13: {
            // The rate-limit error is the web path's: a native player retries its own loads through the
            // relay (e.g. one segment answered 429, the next ones load), so it keeps only the back-off.
            if (this.player.playerView != null) {
               return;
            }
            WebView webView = this.player.webView;
            // Uses the same blanking rule as action 9.
            if (!this.player.closed && !this.player.keepWebView && !this.player.webViewDestroyed) {
               webView.stopLoading();
               webView.loadUrl("about:blank");
            }

            this.player.showError("The media provider is receiving too many requests. Please wait before trying again.");
            return;
         }
         case 14:
            // Direct playback retries. Otherwise any native view is closed and decode status
            // "exhausted" is reported.
            if (this.player.directPlayback) {
               this.player.retryPlayback();
               return;
            }

            VideoPlayerView playerView = this.player.playerView;
            if (playerView != null) {
               playerView.close();
            }

            this.player.onDecodeStatus("exhausted");
            return;
         case 15:
            if (!this.player.closed && !this.player.loading) {
               // The picker works on a copy of resolutions, and each label is the value plus "p":
               // 720 becomes "720p".
               ArrayList resolutions = new ArrayList<>(this.player.resolutions);
               int size = resolutions.size();
               String[] labels = new String[size];

               for (int i = 0; i < size; i++) {
                  labels[i] = resolutions.get(i) + "p";
               }

               // Any open dialog is dismissed before the new one takes the dialog field. The
               // checked row is the index of maxResolution; if that value is not in the list,
               // indexOf returns -1 and no row is checked. DialogChoiceListener receives the same
               // copy the labels came from.
               AlertDialog dialog = this.player.dialog;
               if (dialog != null) {
                  ProxyRequests.dismissQuietly(dialog);
               }

               (this.player.dialog = new AlertDialog.Builder(this.player.activity).setTitle(R.string.player_quality)
                       .setSingleChoiceItems(labels, resolutions.indexOf(Integer.valueOf(this.player.maxResolution)), new DialogChoiceListener(1, this.player, resolutions))
                       .setNegativeButton(android.R.string.cancel, null).create()).show();
            }

            return;
         case 16: {
            PlaybackController sourceLoader = this.player.sourceLoader;
            // Reports playing to the loader, then cancels its pending load.
            sourceLoader.reportPlaying();
            sourceLoader.cancelLoad();
            return;
         }
         default: {
            // Re-posts the stall check with the same delay as action 3, without touching any other
            // playback state.
            VodPlayerPane player = this.player;
            Handler handler = player.handler;
            PlayerTask stallCheck = player.retryTask;
            handler.removeCallbacks(stallCheck);
            handler.postDelayed(stallCheck, Math.max(15000L, player.stallTimeout()));
         }
      }
   }
}
