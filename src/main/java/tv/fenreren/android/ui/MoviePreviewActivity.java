package tv.fenreren.android.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The trailer preview screen: a WebView playing one trailer of the list at trailerIndex, with a
 * fallback when the renderer fails and an "unavailable" state when no WebView can be made, e.g.
 * trailers [a, b, c] at index 2 move on to a.
 */
public final class MoviePreviewActivity extends Activity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public WebView webView;
    public WebView previewWebView;
    public boolean released;
    public int trailerIndex;
    public List trailers = new ArrayList();
    public int renderCrashCount;
    public boolean finished;
    public int requestId;
    public TextView statusView;

    public void loadTrailer() {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }

    public void replay() {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }

    public void showFallback() {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }

    public void showUnavailable() {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }

    public void onPreviewClicked() {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }

    public void loadPreview() {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }

    public static void destroyWebView(WebView view, boolean detach) {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }

    public static WindowInsets applyWindowInsets(MoviePreviewActivity activity, LinearLayout container, WindowInsets insets) {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }
}
