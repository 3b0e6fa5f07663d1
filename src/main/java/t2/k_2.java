package t2;

import android.view.View;

import tv.fenreren.android.ui.VodPlayerPane;

/**
 * The web player's own seek buttons (kind 1): a click moves the page's video by seekSeconds, e.g.
 * -15 or +15.
 */
public final class k_2 implements View.OnClickListener {
    public final int seekSeconds;
    public final int kind;
    public final VodPlayerPane pane;

    /**
     * seekSeconds is put into the script in parentheses, so a negative value such as -15
     * subtracts.
     */
    public k_2(int seekSeconds, int kind, VodPlayerPane pane) {
        this.seekSeconds = seekSeconds;
        this.kind = kind;
        this.pane = pane;
    }

    /**
     * Only the page's first video element moves. A seek before 0 stops at 0, and a page without a
     * video is left alone.
     */
    @Override
    public void onClick(View view) {
        // The page's own video element is moved; the overlay stays up for the next press.
        pane.webView.evaluateJavascript("(function(){var v=document.querySelector('video');if(v){v.currentTime=Math.max(0,v.currentTime+("
                + seekSeconds + "));}})()", null);
        pane.showControls();
    }
}
