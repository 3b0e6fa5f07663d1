/*
 * Routes the result of a JavaScript evaluation to one of two handlers, chosen by the mode set at
 * construction. Mode 0 passes the raw result string to StartFallbackTask. Any other mode decodes
 * the result as JSON. If it is a new https URL string, that URL is loaded into the pane's web
 * view, with the current https page sent as Referer. The target must be of the type that matches
 * the mode, or the cast throws.
 */
package tv.fenreren.android.ui;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONTokener;

import app.control.PlayerUtils;
import app.proxy.VodRelay;

/**
 * Mode 0 hands the script result to StartFallbackTask; any other mode treats it as a candidate URL to
 * load into the VOD pane's web view.
 */
public final class JsUrlCallback implements ValueCallback {
    /**
     * Mode decides both the branch and the type that target is cast to: StartFallbackTask for 0,
     * VodPlayerPane otherwise.
     */
    public final int mode;
    public final Object target;

    public JsUrlCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onReceiveValue(Object result) {
        switch (this.mode) {
            case 0:
                StartFallbackTask.handleScriptResult((StartFallbackTask) this.target, (String) result);
                return;
            default:
                VodPlayerPane pane = (VodPlayerPane) this.target;
                String resultJson = (String) result;
                WebView emptyBrowser = pane.webView;
                // Skips the result when the pane is closed, a native player view already exists,
                // or lastOffset has reached 2. Each load below increments lastOffset, so starting
                // from 0 this path loads at most two URLs.
                if (!pane.closed && pane.playerView == null && pane.lastOffset < 2) {
                    try {
                        Object value = new JSONTokener(resultJson).nextValue();
                        if (value instanceof String) {
                            String keyUrl = (String) value;
                            // seenKeys.add returns false for a URL already tried, so each URL is
                            // loaded at most once. The URL already shown in the web view is
                            // skipped as well.
                            if (!keyUrl.isEmpty() && !keyUrl.equals(emptyBrowser.getUrl()) && pane.seenKeys.add(keyUrl)) {
                                Uri keyUri = Uri.parse(keyUrl);
                                if ("https".equals(keyUri.getScheme())) {
                                    // An exception thrown here or in the checks below falls into
                                    // the catch, and the result is dropped.
                                    VodRelay.parseMediaUrl(keyUrl);
                                    if (!PlayerUtils.isTrustedUrl(keyUrl, false)) {
                                        HashMap<String, String> headers = new HashMap<>();
                                        String pageUrl = emptyBrowser.getUrl();
                                        // The Referer header is added only when the current page
                                        // is itself https.
                                        if (pageUrl != null && pageUrl.startsWith("https://")) {
                                            headers.put("Referer", pageUrl);
                                        }
                                        // The counter, the allowed host (taken from the new URL)
                                        // and the playback tracker are all updated before the load
                                        // starts.
                                        pane.lastOffset++;
                                        pane.allowedHost = keyUri.getHost();
                                        pane.playbackTracker.reset();
                                        emptyBrowser.loadUrl(keyUrl, headers);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;
        }
    }
}
