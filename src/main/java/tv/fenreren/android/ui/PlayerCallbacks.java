package tv.fenreren.android.ui;

import android.net.Uri;
import android.webkit.WebView;

import androidx.media3.ui.PlayerView;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * One callback class serving several player hooks, picked by kind, all forwarding to listener:
 * 0 controller visibility (NativeSubtitleController), 1 "FenreRenOptions" page messages
 * (TrackOptionsDialog.handleMessage), 2 the web player's failure listener (a PlaybackController),
 * 3 "FenreRenProgress" page messages (PlaybackProgressTracker), 5 and 6 the fullscreen button (a
 * Consumer given the new state), 7 a subtitle body parsed for a DownloadItem.
 */
public final class PlayerCallbacks implements PlayerView.ControllerVisibilityListener,
        PlayerView.FullscreenButtonClickListener, WebViewCompat.WebMessageListener, ResponseParser {
    public final int kind;
    public final Object listener;

    public PlayerCallbacks(int kind, Object listener) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }

    @Override
    public void onFullscreenButtonClick(boolean isFullScreen) {
        ((Consumer) listener).accept(isFullScreen);
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
            boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        if (kind == 1) {
            ((TrackOptionsDialog) listener).handleMessage(message.getData(), replyProxy);
            return;
        }
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }

    @Override
    public ArrayList parse(byte[] bytes) throws IOException {
        return OpenSubtitlesClient.parseSubtitles((DownloadItem) listener, bytes);
    }
}
