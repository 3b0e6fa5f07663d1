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

    /** True when the campaign value may be stored as the install campaign (IdentityResolver). */
    public static boolean r(String campaign) {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }

    /** The script VodPlayerPane installs at document start on every frame. */
    public static String p(WebView webView) {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }
}
