/*
 * Stops a preview WebView from navigating and switches the activity to its fallback when the page
 * fails. On a render-process crash it counts the crash, clears the activity's reference if it
 * points at this view, destroys the view and shows the fallback. A main-frame load error also
 * shows the fallback.
 */
package tv.fenreren.android.ui;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MoviePreviewWebClient extends WebViewClient {
    public final MoviePreviewActivity activity;

    public MoviePreviewWebClient(MoviePreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        activity.renderCrashCount++;
        if (activity.previewWebView == view) {
            activity.previewWebView = null;
        }
        MoviePreviewActivity.destroyWebView(view, true);
        activity.showFallback();
        // Returning true tells WebView that the crash was handled, so the app process is not
        // killed along with the renderer.
        return true;
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) activity.showFallback();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subresource requests load normally. Every main-frame navigation is blocked, and one
        // started by a user gesture counts as a click on the preview.
        if (!request.isForMainFrame()) return false;
        if (request.hasGesture()) activity.onPreviewClicked();
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView v, String u) {
        // The older string-URL overload blocks every navigation.
        return true;
    }
}
