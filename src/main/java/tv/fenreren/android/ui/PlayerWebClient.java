package tv.fenreren.android.ui;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web player's WebViewClient: every navigation goes through VodPlayerPane.handleNavigation,
 * so only about:, data: and https pages of the allowed host (or its subdomains) load, e.g. with
 * allowedHost "a.example" a link to "x.a.example" loads and "xa.example" is blocked.
 */
public final class PlayerWebClient extends WebViewClient {
    public final VodPlayerPane pane;
    public final boolean isTv;

    public PlayerWebClient(VodPlayerPane pane, boolean isTv) {
        this.pane = pane;
        this.isTv = isTv;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return VodPlayerPane.handleNavigation(pane, view, request.getUrl());
    }
}
