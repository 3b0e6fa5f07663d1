package tv.fenreren.android.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.diagnostics.UiCallbackTask;
import tv.fenreren.android.R;

/**
 * The trailer preview screen: a WebView playing one trailer of the list at trailerIndex, with a
 * fallback when the renderer fails and an "unavailable" state when no WebView can be made, e.g.
 * trailers [a, b, c] at index 2 move on to a. The intent names the title ("title") and the
 * trailers' video ids ("trailers", e.g. ["a1B2c3D4e5F", …], or one string "a1B2c3D4e5F x9Y8…").
 */
public final class MoviePreviewActivity extends Activity {
    /** How long the loading text may stay before the preview is loaded again (UiCallbackTask 9). */
    public static final long STUCK_RELOAD_MS = 20000L;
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
    public LinearLayout container;
    public LinearLayout controls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] ids = getIntent().getStringArrayExtra("trailers");
        // When no array is given, a single string is split on whitespace, e.g. "a1B2c3D4e5F
        // x9Y8z7W6v5U" gives two ids.
        if (ids == null && getIntent().getStringExtra("trailers") != null) {
            ids = getIntent().getStringExtra("trailers").trim().split("\\s+");
        }
        if (ids != null) {
            for (String id : ids) {
                // Only plain video ids are embedded, so nothing from the intent reaches the page as
                // markup.
                if (id != null && id.matches("[A-Za-z0-9_-]{6,20}")) trailers.add(id);
            }
        }
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(0xFF000000);
        container.setOnApplyWindowInsetsListener(new WindowInsetsListener(this, container));
        String title = getIntent().getStringExtra("title");
        container.addView(ThemeUtils.createBoldLabel(this, title == null ? "" : title, 18f));
        statusView = ThemeUtils.createTextView(this, getString(R.string.preview_loading), 16f, ThemeUtils.colorTextSecondary);
        statusView.setGravity(Gravity.CENTER);
        container.addView(statusView, new LinearLayout.LayoutParams(-1, -2));
        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER);
        addControl(getString(R.string.back), 0);
        addControl(getString(R.string.preview_play_pause), 1);
        addControl(getString(R.string.preview_next), 2);
        addControl(getString(R.string.preview_replay), 3);
        container.addView(controls, new LinearLayout.LayoutParams(-1, -2));
        setContentView(container);
        // The back-callback API exists only from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, new BackInvokedListener(this));
        }
        // With no valid id, no WebView is ever made.
        if (trailers.isEmpty()) {
            showUnavailable();
            return;
        }
        loadPreview();
    }

    private void addControl(String label, int action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(ThemeUtils.colorTextPrimary);
        button.setBackground(ThemeUtils.createRoundedDrawable(ThemeUtils.colorSurface, 8.0f, this));
        button.setOnFocusChangeListener(new FocusHighlightListener3(1, this, button));
        // Posted rather than run at once, so the click handler returns before the action changes
        // the views.
        button.setOnClickListener(view -> handler.post(new MoviePreviewAction(this, action)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMargins(8, 8, 8, 8);
        controls.addView(button, params);
    }

    /** Plays trailers[trailerIndex] in the preview WebView through the IFrame player. */
    public void loadTrailer() {
        if (released || webView == null || trailers.isEmpty()) return;
        previewWebView = webView;
        webView.setVisibility(View.VISIBLE);
        statusView.setText(R.string.preview_loading);
        statusView.setVisibility(View.VISIBLE);
        // The stuck-reload task carries this id; showFallback and showUnavailable also bump
        // requestId, so an id from an earlier load no longer matches.
        int request = ++requestId;
        // The index wraps, e.g. index 3 of [a, b, c] plays a.
        String id = (String) trailers.get(trailerIndex % trailers.size());
        // State changes reach the app as PreviewBridge.event(type, value): 0 ended, 1 playing,
        // 2 error.
        String page = "<!DOCTYPE html><html><body style=\"margin:0;background:#000\"><div id=\"player\"></div>"
                + "<script>var player;function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',"
                + "height:'100%',videoId:'" + id + "',playerVars:{autoplay:1,controls:0,playsinline:1},events:{"
                + "onStateChange:function(e){if(e.data==0)PreviewBridge.event(0,'ended');if(e.data==1)PreviewBridge.event(1,'playing');},"
                + "onError:function(e){PreviewBridge.event(2,String(e.data));}}});}</script>"
                + "<script src=\"https://www.youtube.com/iframe_api\"></script></body></html>";
        // The youtube.com base URL gives the page that origin, so the IFrame API script and player
        // load as if the page came from that site.
        webView.loadDataWithBaseURL("https://www.youtube.com/", page, "text/html", "UTF-8", null);
        // If the page still shows loading after 20 s, task 9 loads the preview again.
        handler.postDelayed(new UiCallbackTask(request, 9, this), STUCK_RELOAD_MS);
    }

    /** Starts the current trailer again from its beginning. */
    public void replay() {
        if (webView == null) {
            loadPreview();
            return;
        }
        loadTrailer();
    }

    /** The page or its renderer failed: the WebView goes and the screen says so. */
    public void showFallback() {
        if (released) return;
        // Bumped so the pending stuck-reload check for the failed page no longer matches.
        requestId++;
        if (webView != null) {
            WebView failed = webView;
            // The fields are cleared before the destroy, so later calls take the no-WebView path
            // and never touch the dead view.
            webView = null;
            previewWebView = null;
            destroyWebView(failed, true);
        }
        statusView.setText(R.string.preview_unavailable);
        statusView.setVisibility(View.VISIBLE);
    }

    /** No WebView can be made here: only the message and the controls stay. */
    public void showUnavailable() {
        requestId++;
        statusView.setText(R.string.player_webview_unavailable);
        statusView.setVisibility(View.VISIBLE);
    }

    /** A tap or click inside the page toggles play and pause. */
    public void onPreviewClicked() {
        new MoviePreviewAction(this, 1).run();
    }

    /** Makes the preview WebView once WebView start-up answered, then loads the trailer. */
    public void loadPreview() {
        if (released) return;
        if (webView != null) {
            loadTrailer();
            return;
        }
        statusView.setText(R.string.preview_loading);
        statusView.setVisibility(View.VISIBLE);
        // PreviewReadyConsumer builds the WebView into container, above controls, once WebView
        // start-up has answered.
        WebViewWarmup.whenReady(this, new PreviewReadyConsumer(this, container, controls));
    }

    @Override
    public void finish() {
        finished = true;
        // Once released, later loads and fallbacks return early.
        released = true;
        // Drops the pending stuck-reload tasks and any posted control actions.
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            destroyWebView(webView, true);
            webView = null;
            previewWebView = null;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // finish may already have run; released keeps the WebView from being destroyed twice.
        if (!released) finish();
        super.onDestroy();
    }

    public static void destroyWebView(WebView view, boolean detach) {
        // The view leaves its parent first, so no destroyed WebView stays in the layout.
        if (detach && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Loading stops before destroy, so no page load runs on into the destroyed view.
        view.stopLoading();
        view.destroy();
    }

    public static WindowInsets applyWindowInsets(MoviePreviewActivity activity, LinearLayout container, WindowInsets insets) {
        container.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }
}
