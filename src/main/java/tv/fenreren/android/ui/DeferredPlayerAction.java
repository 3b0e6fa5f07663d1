/*
 * Runs one deferred player action chosen by kind, with target and argument cast to the types that
 * kind expects. Kinds 0 to 6 each do one short UI step: hide a custom view, save a subtitle
 * language and search, forward a message, close a pane, blank or reload a web view, or move focus.
 * Every other kind rebuilds a failed video player. It releases the old player, inflates a fresh
 * player view, and restarts playback with the next decoder type, or reports an error when the
 * decoder types are used up.
 */
package tv.fenreren.android.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import app.foreground.Checks;
import java.util.Collections;
import java.util.Map;
import app.control.SupportUtils;

/**
 * A mismatched pairing of kind and target or argument fails here with a ClassCastException.
 */
public final class DeferredPlayerAction implements Runnable {
    // Deferred actions for the player panes, selected by kind.
    public final int kind;
    public final Object target;
    public final Object argument;

    public DeferredPlayerAction(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                PlayerPaneCallbacks.hideCustomView(
                        (PlayerPaneCallbacks) target, (WebChromeClient.CustomViewCallback) argument);
                break;
            case 1: {
                final NativeSubtitleController panel = (NativeSubtitleController) target;
                final Map.Entry<String, String> item = (Map.Entry) argument;
                // The language comes from the entry's value, not its key. apply() stores the
                // preference asynchronously before the search starts.
                panel.language = item.getValue();
                panel.prefs.edit().putString("language", panel.language).apply();
                panel.startManualSearch();
                break;
            }
            case 2: {
                final WebMessageBridge bridge = (WebMessageBridge) target;
                final String token = (String) argument;
                // Messages that arrive after the owner is destroyed are dropped.
                if (!bridge.owner.destroyed) bridge.owner.handleMessage(token, null);
                break;
            }
            case 3: {
                final VodPlayerPane panel = (VodPlayerPane) target;
                final Runnable action = (Runnable) argument;
                // The player is closed first, so the follow-up action runs after the player is
                // gone.
                panel.closePlayer();
                action.run();
                break;
            }
            case 4: {
                final VodPlayerPane panel = (VodPlayerPane) target;
                final VideoPlayerView playerOwner = (VideoPlayerView) argument;
                // The web view is blanked only if the pane is still open and still shows the same
                // player that scheduled this action. If a newer player replaced it, the page is
                // left alone.
                if (!panel.closed && !panel.keepWebView
                        && panel.playerView == playerOwner) {
                    panel.webView.loadUrl("about:blank");
                }
                break;
            }
            case 5: {
                final VodPlayerPane panel = (VodPlayerPane) target;
                final String decodedUrl = (String) argument;
                // The source reloads only when the pane is open, has no native player, is not
                // loading, is not in direct playback, and its init failed. The reload sends no
                // extra headers.
                if (!panel.closed && !panel.keepWebView
                        && panel.playerView == null && !panel.loading
                        && !panel.directPlayback && panel.initFailed) {
                    panel.sourceLoader.load(decodedUrl, Collections.<String, String>emptyMap());
                }
                break;
            }
            case 6: {
                final FocusOverlayListener overlay = (FocusOverlayListener) target;
                final View previous = (View) argument;
                // The view that has focus inside the previous view is reported as the new focus,
                // with no old focus.
                overlay.onGlobalFocusChanged(null, previous.findFocus());
                break;
            }
            default: {
                final VideoPlayerView playerView = (VideoPlayerView) target;
                final String cause = (String) argument;
                // A released view is not rebuilt.
                if (playerView.released) break;
                // The new PlayerView takes the focus the old one had, so the remote still reaches the player.
                final boolean focused = playerView.playerView.hasFocus();
                // With no live player, or after an initialization error, the saved start position
                // and play intent are reused. Otherwise they are read from the live player, and
                // the position is clamped at zero.
                final boolean passthrough = playerView.player == null
                        || cause.equals("initialization_error");
                final long position = passthrough
                        ? playerView.startPositionMs
                        : Math.max(0L, playerView.player.getCurrentPosition());
                // If the host had paused the player, the user's wish to play still counts, so
                // playback resumes after the rebuild.
                final boolean playWhenReady = passthrough
                        ? playerView.wantsToPlay
                        : playerView.player.getPlayWhenReady()
                                || playerView.hostPaused && playerView.wantsToPlay;
                playerView.sessionId++;
                // The current media item is saved and the view is detached before release, so the
                // new view never binds to a released player.
                if (playerView.player != null) {
                    playerView.mediaItem = playerView.player.getCurrentMediaItem();
                    playerView.playerView.setPlayer(null);
                    playerView.player.release();
                    playerView.player = null;
                }

                // Decoder types 0 and 1 get a retry; type 2 or higher means no decoder is left to
                // try.
                if (playerView.decoderType >= 2) {
                    playerView.analytics.onError(
                            "vod_native_decoders_exhausted", new Bundle());
                    playerView.updateKeepScreenOn();
                    playerView.errorAction.run();
                } else {
                    playerView.removeView(playerView.playerView);
                    playerView.playerView = SupportUtils.inflatePlayerView(
                            playerView.activity, playerView,
                            Build.VERSION.SDK_INT <= 22 && !Checks.isRestricted());
                    playerView.playerView.setShowSubtitleButton(true);
                    playerView.playerView.setShowNextButton(false);
                    playerView.playerView.setShowPreviousButton(false);
                    playerView.playerView.setControllerAutoShow(true);
                    playerView.playerView.setControllerShowTimeoutMs(3000);
                    playerView.playerView.setUseController(!playerView.wasPlaying);
                    // Index 0 puts the player below the other children, and the -1 sizes make it
                    // fill the parent.
                    playerView.addView(playerView.playerView, 0,
                            new FrameLayout.LayoutParams(-1, -1));
                    if (focused) playerView.playerView.requestFocus();
                    // Rebind the controller to the new player view.
                    if (playerView.controller != null) {
                        playerView.controller.attachPlayerView(playerView.playerView);
                    }
                    if (playerView.fullscreenListener != null) {
                        playerView.playerView.setFullscreenButtonClickListener(
                                new PlayerCallbacks(6, playerView.fullscreenListener));
                    }
                    playerView.playerView.setFullscreenButtonState(playerView.errorShown);
                    playerView.playerView.setResizeMode(playerView.isStalled ? 4 : 0);

                    // The next type is normally one higher, so 0 goes to 1 and 1 goes to 2. From
                    // type 0, a stalled audio start or a stalled playback clock jumps straight to
                    // 2. If that attempt also fails, the next run reports exhaustion.
                    int nextDecoderType = playerView.decoderType + 1;
                    if (playerView.decoderType == 0
                            && (cause.equals("audio_startup_stalled")
                            || cause.equals("playback_clock_stalled"))) {
                        nextDecoderType = 2;
                    }
                    playerView.startPlayback(nextDecoderType, position, playWhenReady);
                }
                break;
            }
        }
    }
}
