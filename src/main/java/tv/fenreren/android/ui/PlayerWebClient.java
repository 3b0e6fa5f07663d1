package tv.fenreren.android.ui;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import app.util.TvUtils;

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
        // When handleNavigation returns true, the WebView does not load the URL itself.
        return VodPlayerPane.handleNavigation(pane, view, request.getUrl());
    }

    /**
     * A failed response of the page goes to its route controller: 429 backs off for the
     * Retry-After it names (e.g. "30" = 30 s, none = 60 s), other errors of media requests move
     * the page to another route.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        String retryAfter = null;
        Map<String, String> headers = response.getResponseHeaders();
        if (headers != null) {
            // Header names are matched ignoring case. If several match, the last one read wins.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if ("Retry-After".equalsIgnoreCase(header.getKey())) retryAfter = header.getValue();
            }
        }
        // Every HTTP error is reported, subresources included. The route controller decides what
        // the status and URL mean.
        pane.sourceLoader.onRequestFailed(response.getStatusCode(), TvUtils.parseRetryAfter(retryAfter), request.getUrl().toString());
    }

    /** A request that got no response (status 0) counts as a network failure of its route. */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // A network failure carries no Retry-After, so the delay passed is 0.
        pane.sourceLoader.onRequestFailed(0, 0L, request.getUrl().toString());
    }
}
