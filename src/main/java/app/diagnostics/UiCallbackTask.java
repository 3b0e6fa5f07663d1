/*
 * Runs a delayed callback chosen by taskId, handing the stored int to a UI, player or diagnostics
 * object. Most cases treat the int as a generation, request or sample number. They act only when
 * it still equals the target's current value and the target isn't released, destroyed or finished,
 * so a callback posted for an older load does nothing. The remaining cases use the int directly as
 * a volume, a retry attempt, a base for a flush, or a horizontal scroll position.
 */
package app.diagnostics;

import android.os.Looper;
import android.webkit.WebView;

import app.dispatch.TaskRunnable2;

import androidx.media3.common.util.BackgroundThreadStateHandler;


import androidx.media3.exoplayer.video.VideoRendererEventListener;

import app.proxy.PlaybackController;
import app.proxy.LocalProxyServer;


import app.bridge.MultiTypeHolder;

import tv.fenreren.android.R;
import tv.fenreren.android.livetv.LiveVlcPlayer;
import tv.fenreren.android.livetv.LiveTvMediaPlayer;
import tv.fenreren.android.livetv.RecoveryReporter;
import tv.fenreren.android.sports.SportsActivity;
import tv.fenreren.android.ui.MoviePreviewActivity;
import tv.fenreren.android.ui.VodPlayerListener;
import tv.fenreren.android.ui.VideoPlayerView;
import tv.fenreren.android.ui.PlayerTask;
import tv.fenreren.android.ui.WatchHistoryView;
import tv.fenreren.android.updates.UpdateActivity;

// Delivers a delayed int argument to one of several UI and player targets, selected by taskId.
public final class UiCallbackTask implements Runnable {
	public final int taskId;
	public final Object target;
	/**
	 * Compared with a generation, request or counter field in most cases, and used as a plain
	 * value in the others.
	 */
	public final int argument;

	public UiCallbackTask(int argument, int taskId, Object target) {
		this.taskId = taskId;
		this.target = target;
		this.argument = argument;
	}

	@Override
	public final void run() {
        boolean z = true;
        switch (taskId) {
            case 0:
                SampleState state = ((DiagnosticsManager) target).stallState;
                // Taken in uptime milliseconds before the lock, so time spent waiting for the lock
                // isn't counted.
                long lastSeenNs = android.os.SystemClock.uptimeMillis();
                // Check and update happen under the state's lock, so hasData and the timestamp
                // change together with respect to count.
                synchronized (state) {
                    if (state.hasData) {
                        // Only a callback carrying the current count clears the sample; for
                        // example, argument 4 against count 5 changes nothing.
                        if (argument == state.count) {
                            state.hasData = false;
                            state.lastSeenNs = lastSeenNs;
                        }
                    }
                }
                break;
            case 1:
                throw new UnsupportedOperationException("library internal: AudioFocusRequestCompat's listener holder is not public in Media3 1.8.0");
            case 2:
                PlaybackController playbackController = (PlaybackController) target;
                int i = argument;
                WebView webView = playbackController.webView;
                // Ignore timeouts that belong to an earlier load.
                if (!playbackController.released && playbackController.routeState.getGeneration() == i) {
                    // Stops the load, clears only the in-memory cache (false keeps disk files) and
                    // stops the local proxy before any restart.
                    webView.stopLoading();
                    webView.clearCache(false);
                    LocalProxyServer localProxyServer = playbackController.engine;
                    if (localProxyServer != null) {
                        localProxyServer.stop();
                    }
                    // Restart order: run onReset if set, else reload the last URL with its
                    // headers, else just clear the restarting flag.
                    PlayerTask resetTask = playbackController.onReset;
                    if (resetTask != null) {
                        resetTask.run();
                    } else {
                        String str = playbackController.currentUrl;
                        if (str != null) {
                            playbackController.load(str, playbackController.requestHeaders);
                        } else {
                            playbackController.restarting = false;
                        }
                    }
                }
                break;
            case 3:
                SportsActivity sportsActivity = (SportsActivity) target;
                int i2 = argument;
                // Only the latest request's timeout counts. Saved events stay on screen with a
                // notice; with none saved, a retry prompt appears instead.
                if (!sportsActivity.destroyed && i2 == sportsActivity.requestCounter) {
                    sportsActivity.loadInFlight = false;
                    sportsActivity.statusText.setText(sportsActivity.events.length() > 0 ? "Showing saved results · Refresh unavailable" : "Couldn’t load events. Select ↻ to try again.");
                }
                break;
            case 4:
                MultiTypeHolder multiTypeHolder = (MultiTypeHolder) target;
                int i3 = argument;
                UpdateActivity updateActivity = (UpdateActivity) multiTypeHolder.target;
                // UI updates are skipped once the activity is finishing or destroyed. The logged
                // step names the attempt, for example attempt_2.
                if (!updateActivity.isDestroyed() && !updateActivity.isFinishing()) {
                    updateActivity.titleView.setText(R.string.update_reconnecting);
                    updateActivity.statusView.setText(R.string.update_transfer_retrying);
                    updateActivity.logFlowEvent("update_download_retrying", "attempt_" + i3, null);
                }
                break;
            case 5:
                VideoRendererEventListener.EventDispatcher proxy = (VideoRendererEventListener.EventDispatcher) target;
                // The dispatcher must be touched only on its own handler thread; it checks this,
                // counts the pending update and posts it to the foreground.
                throw new UnsupportedOperationException("library internal: EventDispatcher.listener and ExoPlayerImplInternal are not public in Media3 1.8.0");
            case 6:
                LiveVlcPlayer livePlayer = (LiveVlcPlayer) target;
                // Playback starts only when all four hold: not released, same generation, media
                // prepared, and a play still pending.
                if (!livePlayer.released && argument == livePlayer.playbackGeneration && livePlayer.mediaPrepared && livePlayer.pendingPlay) {
                    livePlayer.startPlayback();
                }
                break;
            case 7:
                LiveTvMediaPlayer.setPlayerVolume((LiveTvMediaPlayer) target, argument);
                break;
            case 8:
                RecoveryReporter recoveryReporter = (RecoveryReporter) target;
                // Flushes using the argument plus one; for example, 2 becomes 3.
                recoveryReporter.flushQueue(argument + 1);
                break;
            case 9:
                MoviePreviewActivity previewActivity = (MoviePreviewActivity) target;
                int i4 = argument;
                // Retries only while the status view is visible (0 is VISIBLE) and still shows the
                // loading text, so a screen already showing other text is left alone.
                if (!previewActivity.finished && i4 == previewActivity.requestId && previewActivity.statusView.getVisibility() == 0 && previewActivity.statusView.getText().toString().equals(previewActivity.getString(R.string.preview_loading))) {
                    previewActivity.loadPreview();
                }
                break;
            case 10:
                VideoPlayerView videoPlayerView = ((VodPlayerListener) target).owner;
                int i5 = argument;
                // Runs the error action only for the current session of a player that hasn't been
                // released.
                if (!videoPlayerView.released && i5 == videoPlayerView.sessionId) {
                    videoPlayerView.errorAction.run();
                }
                break;
            default:
                WatchHistoryView watchHistoryView = (WatchHistoryView) target;
                // The argument becomes the horizontal scroll position, and the vertical position
                // is always 0.
                watchHistoryView.scrollView.scrollTo(argument, 0);
                break;
        }
    }

}
