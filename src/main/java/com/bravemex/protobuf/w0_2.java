package com.bravemex.protobuf;

import android.webkit.WebView;

/**
 * App statics R8 merged into a protobuf-named holder: the check that a campaign value may be
 * stored (r) and the web player's document-start script (p).
 */
public final class w0_2 {
    private w0_2() {
    }

    /**
     * True when the campaign value may be stored as the install campaign (IdentityResolver): it
     * holds a non-blank character, e.g. "internal_camp01" yes, null, "" and "  " no.
     */
    public static boolean r(String campaign) {
        return TextChecks.hasText(campaign);
    }

    /** The script VodPlayerPane installs at document start on every frame. */
    public static String p(WebView webView) {
        // window.__fenrerenControls: scaleTree(fill) crops or fits the videos, fullscreenTree(on)
        // stretches them over the page, wakeTree() shows the page's own controls (a mouse move).
        return "(function(){if(window.__fenrerenControls)return;"
                + "function each(f){var v=document.querySelectorAll('video');for(var i=0;i<v.length;i++)f(v[i]);}"
                + "window.__fenrerenControls={"
                + "scaleTree:function(fill){each(function(v){v.style.objectFit=fill?'cover':'contain';});},"
                + "fullscreenTree:function(on){each(function(v){v.style.width=on?'100vw':'';v.style.height=on?'100vh':'';});},"
                + "wakeTree:function(){each(function(v){v.dispatchEvent(new MouseEvent('mousemove',{bubbles:true}));});}"
                + "};})();";
    }
}
