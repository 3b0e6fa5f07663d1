package app.dispatch;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * The announcement WebView's client. The page may not navigate: every link is blocked, and an
 * https link is opened outside (through the manager) only when the user touched the page within
 * the last 2 s, e.g. a tap at t=10.0 s opens a link requested at t=10.4 s but not one requested by
 * the page itself at t=30 s. When the main page fails to load, the WebView is torn down once and
 * the plain (non-web) announcement dialog is shown instead.
 */
public final class AnnouncementWebViewClient extends WebViewClient {
    /** How long after a touch a link request still counts as the user's. */
    public static final long TOUCH_WINDOW_MS = 2000L;

    public final AnnouncementManager host;
    public final Activity activity;
    /**
     * One-element arrays are shared with the code that created this client, so both see each
     * other's updates.
     */
    public final long[] lastTouch;
    public final boolean[] fallbackStarted;
    public final boolean[] loadFailed;
    public final Dialog dialog;
    public final JSONObject announcement;
    public final WorkerTask restoreAndShowFallback;

    public AnnouncementWebViewClient(AnnouncementManager host, Activity activity, long[] lastTouch, boolean[] fallbackStarted,
                                     boolean[] loadFailed, Dialog dialog, JSONObject announcement, WorkerTask restoreAndShowFallback) {
        this.host = host;
        this.activity = activity;
        this.lastTouch = lastTouch;
        this.fallbackStarted = fallbackStarted;
        this.loadFailed = loadFailed;
        this.dialog = dialog;
        this.announcement = announcement;
        this.restoreAndShowFallback = restoreAndShowFallback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // A value of 0 means no touch yet. Elapsed realtime ignores wall-clock changes, and the
        // window includes its end (exactly 2000 ms still counts).
        boolean recentTouch = lastTouch[0] > 0 && SystemClock.elapsedRealtime() - lastTouch[0] <= TOUCH_WINDOW_MS;
        // Only https is opened; http, intent and any other scheme are dropped.
        if (recentTouch && url != null && "https".equalsIgnoreCase(url.getScheme())) {
            host.openLink(activity, url.toString());
        }
        // Always true, so the WebView itself never navigates, even when the link was opened
        // outside.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors from subresources such as images or scripts are ignored; only a failed main
        // document triggers the fallback.
        if (request == null || !request.isForMainFrame()) return;
        // This is set even when the fallback is already under way, so other code still sees that
        // the load failed.
        loadFailed[0] = true;
        if (fallbackStarted[0]) return;
        // The dismiss listener is removed first, so the normal dismiss handling does not also run.
        dialog.setOnDismissListener(null);
        if (dialog.isShowing()) dialog.dismiss();
        restoreAndShowFallback.run();
        // The plain dialog is shown only if this activity is still the current one and still
        // alive; a dialog cannot be shown on a finishing or destroyed activity.
        if (host.currentActivity == activity && !activity.isFinishing() && !activity.isDestroyed()) {
            host.showAnnouncementDialog(announcement, false);
        }
    }
}
