package tv.fenreren.android.ui;

import android.webkit.WebChromeClient;

import tv.fenreren.android.MainActivity;

/**
 * The web player's WebChromeClient: a page's fullscreen video (custom view) is shown over the
 * pane and hideCustomView(client, callback) takes it down again and tells the page.
 */
public final class PlayerPaneCallbacks extends WebChromeClient {
    public final VodPlayerPane pane;
    public final MainActivity activity;

    public PlayerPaneCallbacks(VodPlayerPane pane, MainActivity activity) {
        this.pane = pane;
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(android.view.View view, WebChromeClient.CustomViewCallback callback) {
        VodPlayerPane pane = this.pane;
        // A closed pane, or one already showing a custom view, refuses it on the next frame.
        if (pane.closed || pane.customView != null) {
            pane.post(new DeferredPlayerAction(0, this, callback));
            return;
        }
        app.control.Analytics.logEvent("fullscreen_changed", "entered_webview");
        // The callback is kept with the view so hideCustomView can tell later whether a callback
        // belongs to the view now shown.
        pane.customView = view;
        pane.customViewCallback = callback;
        pane.addView(view, new android.widget.FrameLayout.LayoutParams(-1, -1));
        // The pane's normal content stays hidden while the custom view fills the pane;
        // exitWebViewFullscreen brings it back.
        pane.contentLayout.setVisibility(android.view.View.GONE);
        pane.applySystemUi();
        pane.showControls();
    }

    @Override
    public void onHideCustomView() {
        pane.exitWebViewFullscreen();
    }

    public static void hideCustomView(PlayerPaneCallbacks client, WebChromeClient.CustomViewCallback callback) {
        // Only the callback of the view now shown exits fullscreen. Any other callback, such as a
        // refused one, is told straight away that its view is hidden, so the page is not left
        // waiting.
        if (client.pane.customViewCallback == callback && client.pane.customView != null) {
            client.pane.exitWebViewFullscreen();
        } else {
            callback.onCustomViewHidden();
        }
    }
}
