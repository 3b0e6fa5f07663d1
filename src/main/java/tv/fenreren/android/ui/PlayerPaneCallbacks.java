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

    public static void hideCustomView(PlayerPaneCallbacks client, WebChromeClient.CustomViewCallback callback) {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }
}
