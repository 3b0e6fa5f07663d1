/*
 * Receives messages posted by page scripts and forwards them to a PlayerDiagnosticsBridge, with
 * behaviour chosen by the mode. Both modes drop messages once the bridge is destroyed, and drop
 * messages whose document_generation differs from the bridge's generation, so a stale document
 * cannot act. Mode 0 also answers native decode requests through the reply proxy, and forwards
 * verification frame URLs to a DispatchTask posted on the web view. Remaining kinds in either mode
 * go to reportEvent, tagged with the sender's host. Any exception drops the message, and no reply
 * is sent.
 */
package tv.fenreren.android.ui;

import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.google.android.gms.internal.measurement.f5_2;

import okhttp3.HttpUrl;

import org.json.JSONObject;

import app.callbacks.DispatchTask;
import app.proxy.VodRelay;

public final class PlayerMessageHandler implements WebViewCompat.WebMessageListener {
    public final int mode;
    public final PlayerDiagnosticsBridge player;

    public PlayerMessageHandler(PlayerDiagnosticsBridge player, int mode) {
        this.mode = mode;
        this.player = player;
    }

    @Override
    public final void onPostMessage(WebView view, WebMessageCompat event, Uri pageOrigin, boolean isMainFrame, JavaScriptReplyProxy reply) {
        switch (this.mode) {
            case 0:
                PlayerDiagnosticsBridge player = this.player;
                if (player.destroyed) {
                    return;
                }
                try {
                    String value = event.getData();
                    // Mode 0 accepts up to 16384 characters so that decode requests fit. Ordinary
                    // events are still held to 2048 further down.
                    if (value != null && value.length() <= 16384) {
                        JSONObject data = new JSONObject(value);
                        // A missing field reads as -1, so the message is dropped unless generation
                        // is -1.
                        if (data.optInt("document_generation", -1) != player.generation) {
                            return;
                        }
                        String kind = data.optString("kind");
                        if (kind.equals("native_decode_request")) {
                            String token = data.optString("token");
                            boolean accepted = false;
                            // The token must be 1 to 40 letters or digits. A request qualifies
                            // when the reason is verified_source, when recovery has failed, when
                            // f5_2.l returns true, or on startup_no_frames. startup_no_frames
                            // qualifies only if the page waited at least 8000 ms, at least 8000 ms
                            // have passed since the last reset, and nothing is playing. For
                            // example, waiting_ms 9000 with 5000 ms since the reset is rejected.
                            // The bridge must also not be stopped and must have a host callback.
                            if (token.matches("[a-zA-Z0-9]{1,40}") && (data.optString("reason").equals("verified_source") || player.recoveryFailed || f5_2.l(player.webView.getContext()) || (data.optString("reason").equals("startup_no_frames") && data.optLong("waiting_ms") >= 8000 && SystemClock.elapsedRealtime() - player.lastResetTime >= 8000 && !player.playing)) && !player.stopped && player.hostCallback != null) {
                                try {
                                    String mediaUrl = data.getString("url");
                                    // A URL longer than 8192 characters leaves accepted false.
                                    if (mediaUrl.length() <= 8192) {
                                        VodRelay.parseMediaUrl(mediaUrl);
                                        String mime = data.optString("mime");
                                        // only HLS playlist mime types are passed on
                                        String hlsMime = !"application/vnd.apple.mpegurl".equals(mime) && !"application/x-mpegurl".equals(mime) ? "" : mime;
                                        // position and duration are clamped to 0..48 hours
                                        accepted = player.hostCallback.owner.createPlayerView(mediaUrl, pageOrigin.toString(), Math.max(0L, Math.min(172800000L, data.optLong("position_ms"))), Math.max(0L, Math.min(172800000L, data.optLong("duration_ms"))), data.optBoolean("paused"), hlsMime, data.optBoolean("resume_pending", false));
                                    }
                                } catch (Exception e) {
                                    // A missing url makes getString throw. The reply below is then
                                    // still sent, with accepted false.
                                    accepted = false;
                                }
                            }
                            if (accepted) {
                                // Once a request is accepted, stopped is set, so every later
                                // request fails the !stopped check.
                                player.stopped = true;
                            }
                            // The token is echoed so the page can match the reply to its request.
                            // A reply is sent for rejected requests too.
                            reply.postMessage(new JSONObject().put("kind", "native_decode_reply").put("token", token).put("accepted", accepted).toString());
                            return;
                        } else if (kind.equals("verification_frame")) {
                            String frameUrl = data.optString("url");
                            if (frameUrl.length() <= 8192) {
                                // HttpUrl.get throws on a malformed URL, and the outer catch then
                                // drops the message.
                                HttpUrl.Builder parser = HttpUrl.get(frameUrl).newBuilder();
                                HttpUrl parsed = parser.build();
                                // Accepts only https on port 443, with no username, password or
                                // fragment, on the same host as the sending frame, and with a path
                                // under /embed/player/.
                                if (parsed.isHttps() && parsed.port() == 443 && parsed.username().isEmpty() && parsed.password().isEmpty() && parsed.fragment() == null && parsed.host().equalsIgnoreCase(pageOrigin.getHost()) && parsed.encodedPath().startsWith("/embed/player/")) {
                                    int generation = player.generation;
                                    if (player.secondaryCallback != null) {
                                        player.webView.post(new DispatchTask(player, generation, frameUrl, pageOrigin, 8));
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        } else if (value.length() > 2048 || !PlayerDiagnosticsBridge.EVENT_KINDS.contains(kind)) {
                            return;
                        } else {
                            // put replaces any frame_host the page supplied with the host of the
                            // actual sender.
                            data.put("frame_host", pageOrigin.getHost());
                            player.reportEvent(kind, data);
                            return;
                        }
                    }
                    return;
                } catch (Exception error) {
                    return;
                }
            default:
                PlayerDiagnosticsBridge player2 = this.player;
                if (player2.destroyed) {
                    return;
                }
                try {
                    String value2 = event.getData();
                    // This mode has the stricter 2048-character limit and no decode or
                    // verification handling.
                    if (value2 == null || value2.length() > 2048) {
                        return;
                    }
                    JSONObject data2 = new JSONObject(value2);
                    if (data2.optInt("document_generation", -1) != player2.generation) {
                        return;
                    }
                    String kind2 = data2.optString("kind");
                    // decode_recovery is refused in this mode even when it is listed in
                    // EVENT_KINDS.
                    if (!PlayerDiagnosticsBridge.EVENT_KINDS.contains(kind2) || kind2.equals("decode_recovery")) {
                        return;
                    }
                    data2.put("frame_host", pageOrigin.getHost());
                    player2.reportEvent(kind2, data2);
                    return;
                } catch (Exception error2) {
                    return;
                }
        }
    }
}
