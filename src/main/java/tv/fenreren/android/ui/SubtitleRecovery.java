/*
 * Runs a JavaScript file from the app's assets inside a WebView, reading the file once and reusing
 * its text on later calls. A view mapped to TRUE in viewStates is skipped. Any IOException,
 * RuntimeException or LinkageError during loading or evaluation is swallowed, so the script just
 * does not run.
 */
package tv.fenreren.android.ui;

import android.webkit.WebView;

import java.util.Collections;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class SubtitleRecovery {

    /**
     * Weak keys let an entry for a discarded WebView drop out without explicit removal, and the
     * synchronized wrapper locks the map on each get and put.
     */
    public static final Map<WebView, Boolean> viewStates =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static volatile String recoveryScript;

    public static void injectRecoveryScript(final WebView webView) {
        try {
            if (Boolean.TRUE.equals(viewStates.get(webView))) {
                return;
            }
            String script = loadRecoveryScript(webView);
            webView.evaluateJavascript(script, null);
        } catch (IOException | RuntimeException | LinkageError ignored) {
        }
    }

    public static String loadRecoveryScript(WebView webView) throws IOException {
        // The volatile field is read once, so the null check and the return see the same value.
        String cached = recoveryScript;
        if (cached != null) {
            return cached;
        }
        try (InputStream stream = webView.getContext()
                .getAssets()
                .open("player_subtitle_recovery.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Bytes are decoded as UTF-8 only after the whole stream has been read. A multi-byte
            // character split across two 4096-byte reads is therefore still decoded correctly.
            recoveryScript = new String(output.toByteArray(), StandardCharsets.UTF_8);
            return recoveryScript;
        }
    }

}
