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
    /**
     * kind picks which interface method is in use. Each method casts listener to its own type, so
     * a kind paired with the wrong listener fails with ClassCastException.
     */
    public final int kind;
    public final Object listener;

    public PlayerCallbacks(int kind, Object listener) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // The options row (subtitles, quality, size) shows and hides with the player's controller.
        NativeSubtitleController controller = (NativeSubtitleController) listener;
        // A closed controller ignores late visibility events.
        if (controller.closed) return;
        controller.optionsBar.setVisibility(visibility);
        // Only showing the controls re-runs updateLayout; hiding them just hides the bar.
        if (visibility == android.view.View.VISIBLE) controller.updateLayout();
    }

    @Override
    public void onFullscreenButtonClick(boolean isFullScreen) {
        ((Consumer) listener).accept(isFullScreen);
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
            boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        // Any kind other than 1 is handled as a progress message.
        if (kind == 1) {
            ((TrackOptionsDialog) listener).handleMessage(message.getData(), replyProxy);
            return;
        }
        // Kind 3: {"position_ms":…, "duration_ms":…, "flush":bool} from player_progress.js; the reply
        // channel is kept per frame so flushPending can ask every frame for its last position.
        PlaybackProgressTracker tracker = (PlaybackProgressTracker) listener;
        String data = message.getData();
        // Messages over 1024 chars are dropped unread, which bounds what the JSON parser is given.
        if (tracker.suppressed || data == null || data.length() > 1024) return;
        // The reply proxy is stored before the duplicate check, so a repeated message still
        // refreshes the channel kept for its origin.
        tracker.pendingCallbacks.put(String.valueOf(sourceOrigin), replyProxy);
        if (data.equals(tracker.lastMessage)) return;
        try {
            org.json.JSONObject progress = new org.json.JSONObject(data);
            long position = progress.getLong("position_ms");
            long duration = progress.getLong("duration_ms");
            // lastMessage and lastSaveTime change only after both fields parsed, so a bad message
            // is not mistaken for a duplicate later.
            tracker.lastMessage = data;
            tracker.lastSaveTime = android.os.SystemClock.elapsedRealtime();
            tracker.saveProgress(position, duration, progress.optBoolean("flush"));
        } catch (org.json.JSONException ignored) {
            // A malformed message is dropped.
        }
    }

    @Override
    public ArrayList parse(byte[] bytes) throws IOException {
        // For kind 7 the downloaded bytes are parsed as subtitles for the DownloadItem given as
        // listener.
        return OpenSubtitlesClient.parseSubtitles((DownloadItem) listener, bytes);
    }
}
