package com.bravemex.protobuf;

import android.webkit.WebView;

/**
 * App statics R8 merged into a protobuf-named holder: the check that a campaign value may be
 * stored (r) and the web player's document-start script (p). The script text is not in the tree;
 * the VOD player issue supplies it.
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
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }
}
