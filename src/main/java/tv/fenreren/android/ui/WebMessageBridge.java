/*
 * Receives messages from page script on the WebView's bridge thread and, when non-null and at most
 * 100000 characters, posts them to the UI thread.
 */
package tv.fenreren.android.ui;

import android.webkit.JavascriptInterface;

public final class WebMessageBridge {
    public final TrackOptionsDialog owner;

    public WebMessageBridge(TrackOptionsDialog parent) {
        this.owner = parent;
    }

    @JavascriptInterface
    public void postMessage(String payload) {
        if (payload != null && payload.length() <= 100000)
            owner.webView.post(new DeferredPlayerAction(2, this, payload));
    }
}
