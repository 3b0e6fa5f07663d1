/*
 * Connects the injected player scripts of a WebView to the app's analytics and playback callbacks.
 * The first page load calls attach, which needs message-listener and document-start-script
 * support. It records the allowed origins, opens a typed channel limited to those origins and a
 * network channel open to any origin, then loads four asset scripts and registers them. Later
 * loads call reset, which advances the document generation and re-injects the scripts. Each
 * message goes through reportEvent. That method updates playback state, checks the origin of
 * user-facing events, removes duplicates and caps the count, copies only allowlisted and sanitized
 * fields, and logs the result. Owner callbacks are posted to the WebView's thread tagged with the
 * current generation.
 */
package tv.fenreren.android.ui;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.control.Analytics;
import com.google.android.gms.internal.measurement.f5_2;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import device.TvUtils;
import app.diagnostics.DiagnosticsManager;
import errors.EmbedFailureException;
import network.DiagnosticsHelper;
import tasks.CheckLeaseTask;
import telemetry.AttemptState;
import telemetry.PlaybackTracker;
import tv.fenreren.android.livetv.ViewTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives diagnostic messages from the player scripts injected into a WebView,
 * reports them to analytics and notifies the owner's callbacks.
 *
 * Security:
 *   - Origin-checked before acting on frame events
 *   - Only allowlisted, sanitized fields are reported
 */
public final class PlayerDiagnosticsBridge {

    // Event kinds the injected scripts may report.
    public static final HashSet EVENT_KINDS = new HashSet<>(Arrays.asList(new String[]{"captcha_visible",
            "verification_resume", "player_waiting_for_user", "player_start_requested", "decode_recovery",
            "frame_ready", "request", "http_error", "fetch_error", "api_shape", "api_parse_error", "api_read_error",
            "api_inspection_limit", "wasm_ok", "wasm_error", "js_error", "js_rejection", "resource_error",
            "xhr_error", "media_format", "media_source_error", "media_video_frame", "media_video_stall",
            "media_pause", "media_playing", "media_waiting", "media_stalled", "media_error", "media_ended",
            "provider_error", "playback_start_timeout"}));

    // ── Fields ──────────────────────────────────────────────────────────────

    public final WebView webView;
    public final String contentType;
    public final String sessionId;
    public final String webViewVersion;
    public final PlaybackTracker analytics;

    /**
     * Holds the dedupe keys seen in the current generation. Its monitor also guards reportCount.
     */
    public final HashSet reportedKeys = new HashSet();
    /**
     * Maps each script name to its code. Insertion order keeps registration in the order the
     * assets were loaded.
     */
    public final LinkedHashMap scripts = new LinkedHashMap();
    /**
     * Holds the handles of the scripts currently injected, so they can be removed before
     * re-injection or release.
     */
    public final ArrayList scriptHandles = new ArrayList();

    /**
     * The last API or wasm failure, attached to later failure events. It is cleared on reset.
     */
    public Bundle lastFailure;
    public long lastResetTime;
    /**
     * Rises by one on each reset. Posted tasks and script preludes carry it.
     */
    public int generation;
    public int reportCount;
    public boolean started;
    /**
     * Once set, registerScripts injects nothing more for the life of the bridge.
     */
    public boolean injectionFailed;
    public volatile boolean destroyed;
    /**
     * Null until attach finds a host. Every origin check rejects while it is null.
     */
    public HashSet allowedOrigins;
    public boolean waitingForUser;
    public boolean recoveryFailed;
    public boolean stopped;
    public boolean userStartRequested;
    public boolean playing;
    public boolean crashReported;
    public PlayerCallbacks failureListener;
    public PlayerTask onUserStart;
    public PlayerConsumer playingListener;
    public ActionRunnable onVideoFrame;
    public ActionRunnable onFirstPlaying;
    public ConnectionInfo hostCallback;
    public ResultBiConsumer secondaryCallback;
    public UrlResultConsumer tertiaryCallback;
    public UrlResultConsumer gatedConfigCallback;
    public ResultBiConsumer quaternaryCallback;
    public ConnectionInfo recoveryTarget;
    public ResultBiConsumer onStreamError;
    /** The page reports the video paused or seeking; the stall check skips those states. */
    public boolean paused;
    public boolean seeking;
    /** True once the native player took over from the page; nativeStarts counts its starts. */
    public boolean nativePlayback;
    public int nativeStarts;

    // ── Constructor ─────────────────────────────────────────────────────────

    public PlayerDiagnosticsBridge(WebView view, String contentType, PlaybackTracker analytics) {
        // Counting starts at construction, so the first document has a reset time before any
        // reset() call.
        this.lastResetTime = SystemClock.elapsedRealtime();
        this.webView = view;
        this.contentType = contentType;
        this.analytics = analytics;
        // The analytics attempt id doubles as the embed session id sent with every report.
        this.sessionId = analytics.attemptId;

        // The version stays "unknown" if no package is found or the lookup throws. Catching
        // LinkageError keeps construction working even when the compat call cannot link.
        String ver = "unknown";
        try {
            PackageInfo info = WebViewCompat.getCurrentWebViewPackage(view.getContext());
            if (info != null) ver = info.versionName;
        } catch (Exception | LinkageError e) {
        }
        this.webViewVersion = ver;
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    /**
     * Resets per-document state and re-registers the scripts.
     */
    public final void reset() {
        this.lastResetTime = SystemClock.elapsedRealtime();
        // A new generation changes the prelude of the re-injected scripts and the tag on tasks
        // posted from now on.
        this.generation++;
        this.waitingForUser = false;
        this.recoveryFailed = false;
        this.stopped = false;
        this.playing = false;
        this.lastFailure = null;
        // Scripts exist only after a successful attach. userStartRequested is not cleared, so the
        // resume flag carries into the next document.
        if (!this.scripts.isEmpty()) {
            registerScripts();
        }
        // Clearing the keys lets events already reported in the old document be reported again, up
        // to a fresh cap.
        synchronized (this.reportedKeys) {
            this.reportedKeys.clear();
            this.reportCount = 0;
        }
    }

    /**
     * Attach message listeners, inject JS, and start diagnostics.
     */
    public final void attach(String frameUrl) {
        // started is set before any check, so an unsupported device, a URL without a host, or a
        // failure is never retried by a later load.
        if (this.started || this.destroyed) return;
        this.started = true;

        try {
            if (!WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")
                    || !WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
                reportEvent("unsupported", new JSONObject());
                return;
            }

            // Allowed origins: the frame's origin plus the fixed player hosts
            Uri parsed = Uri.parse(frameUrl);
            String host = parsed.getHost();
            // Without a host, attach stops with no listeners, no scripts and no report.
            if (host == null) return;

            // The frame origin is the frame URL's scheme and host joined by "://". Any path or
            // port is dropped.
            this.allowedOrigins = new HashSet(Arrays.asList(
                    parsed.getScheme() + "://" + host,
                    "https://cloudorchestranova.com",
                    "https://stellarconductornexus.com"));

            // Register the typed diagnostic channel
            WebViewCompat.addWebMessageListener(
                    this.webView, "FenreRenDiagnostics",
                    this.allowedOrigins,
                    new PlayerMessageHandler(this, 0));

            // Register the network diagnostic channel for any origin.
            java.util.Set wildcardOrigins = Collections.singleton("*");
            // Kind 1 handles the network channel, which accepts messages from any origin.
            WebViewCompat.addWebMessageListener(
                    this.webView, "FenreRenNetwork",
                    wildcardOrigins,
                    new PlayerMessageHandler(this, 1));

            // Load the local player scripts from the assets.
            String[] names = {
                    "player_captcha_observer.js",
                    "player_verification_resume.js",
                    "player_decode_recovery.js",
                    "player_diagnostics.js"
            };
            for (String name : names) {
                try (InputStream ins = this.webView.getContext().getAssets().open(name);
                        ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                    // Reads the whole asset in 4 KB chunks, then decodes the bytes as UTF-8.
                    byte[] tmp = new byte[4096];
                    int len;
                    while ((len = ins.read(tmp)) != -1) buf.write(tmp, 0, len);
                    String code = buf.toString("UTF-8");
                    // The decode recovery script gets the software-decoding
                    // preference prepended.
                    if (name.equals("player_decode_recovery.js")) {
                        // The value from the helper is joined into the script text as is, ahead of
                        // the asset code.
                        String guard = "window.__fenreRenPreferSoftware="
                                + f5_2.l(this.webView.getContext()) + ";";
                        code = guard + code;
                    }
                    this.scripts.put(name, code);
                }
            }
            // Scripts are injected only after all four assets have loaded. If one read throws, the
            // catch below marks injection as failed.
            this.registerScripts();

            this.reportEvent("started", new JSONObject());
        } catch (Exception | LinkageError e) {
            // Any failure stops all script injection for this bridge and removes handles already
            // added. It is then reported the same way as missing features.
            this.injectionFailed = true;
            this.unregisterScripts();
            this.reportEvent("unsupported", new JSONObject());
        }
    }

    /**
     * Reports a WebView load error as a diagnostic event.
     */
    public final void reportWebError(int code, String failingUrl, String kind, boolean isMainFrame) {
        try {
            JSONObject data = new JSONObject();
            // Only the host of the failing URL is kept. Any exception while building the event is
            // swallowed.
            data.put("host", Uri.parse(failingUrl).getHost());
            data.put("code", code);
            data.put("stage", isMainFrame ? "main_frame" : "subresource");
            reportEvent(kind, data);
        } catch (Exception e) {
        }
    }

    // ── Core event dispatch ─────────────────────────────────────────────────

    /**
     * Central dispatch for diagnostic events.
     */
    public final void reportEvent(String kind, JSONObject data) {
        // A destroyed or stopped bridge ignores every event, including its state updates.
        if (this.destroyed || this.stopped) return;

        // ── Captcha: act only on a challenge from a trusted origin.
        if (kind.equals("captcha_visible")) {
            String frameHost = data.optString("frame_host");
            // A captcha counts only from an https origin in the allowed set. The owner is notified
            // through a posted task, and the event is never reported.
            if (this.allowedOrigins == null || !this.allowedOrigins.contains("https://" + frameHost)) return;
            final int gen = this.generation;
            final String safeHost = frameHost;
            this.webView.post(new StringDispatchTask(this, gen, safeHost, 0));
            return;
        }

        // ── Player state ──
        if (playingListener != null) {
            // Waiting and stalled count as playing for this listener; only pause, end and errors
            // report false.
            if (kind.equals("media_playing") || kind.equals("media_waiting")
                    || kind.equals("media_stalled")) {
                playingListener.accept(Boolean.TRUE);
            } else if (kind.equals("media_pause") || kind.equals("media_ended")
                    || kind.equals("media_error") || kind.equals("provider_error")) {
                playingListener.accept(Boolean.FALSE);
            }
        }

        // ── User start ──
        if (kind.equals("player_waiting_for_user") || kind.equals("player_start_requested")) {
            // Only accept events from allowed player origins.
            String frameHost = data.optString("frame_host");
            // User start events are accepted from the allowed hosts over either https or http.
            if (this.allowedOrigins == null
                    || (!this.allowedOrigins.contains("https://" + frameHost)
                            && !this.allowedOrigins.contains("http://" + frameHost))) return;
            if (kind.equals("player_start_requested")) {
                this.userStartRequested = true;
            }
            // player_start_requested clears waitingForUser and runs onUserStart. Both kinds then
            // go on to be reported.
            this.waitingForUser = kind.equals("player_waiting_for_user");
            if (!this.waitingForUser && this.onUserStart != null) this.onUserStart.run();
        }

        // ── Decode recovery ──
        if (kind.equals("decode_recovery")) {
            String name = data.optString("name");
            // Any other recovery name drops the whole event, report included.
            if (!Arrays.asList("started", "recovered", "exhausted").contains(name)) return;
            // Both "started" and "exhausted" set recoveryFailed, which stops native recovery below
            // while the page runs its own. "recovered" clears it.
            this.recoveryFailed = !name.equals("recovered");
            // The owner gets the decode status only while no native player view is shown.
            if (this.recoveryTarget != null && this.recoveryTarget.owner.playerView == null) {
                this.recoveryTarget.owner.onDecodeStatus(name);
            }
        }

        // ── A decode error, or an unsupported source caused by the codec or
        // HLS, disables recovery.
        if (kind.equals("media_error")) {
            int exCode = data.optInt("code");
            // Code 3 alone, or code 4 with one of the two listed reasons, sets recoveryFailed.
            // Code 4 with any other reason leaves it unchanged.
            if (exCode == 3
                    || (exCode == 4
                        && (data.optString("reason").equals("unsupported_codec")
                            || data.optString("reason").equals("unsupported_hls")))) {
                this.recoveryFailed = true;
            }
        }

        // ── Enrich with embed_session_id, content_type, webview_version ──
        Bundle enriched = new Bundle();
        enriched.putString("embed_session_id", this.sessionId);
        enriched.putString("content_type", contentType);
        String ver = this.webViewVersion;
        if (ver == null) ver = "";
        else if (!ver.matches("[a-zA-Z0-9_.,:/-]{1,100}")) ver = "redacted";
        enriched.putString("webview_version", ver);
        enriched.putString("kind", kind);
        enriched.putString("device_form", TvUtils.isTvDevice(this.webView.getContext())
                ? "tv" : "phone_tablet");
        try {
            NetworkInfo active = ((ConnectivityManager)
                    this.webView.getContext().getSystemService("connectivity")).getActiveNetworkInfo();
            // Type 1 is Wi-Fi and type 0 is mobile in ConnectivityManager. If the lookup throws,
            // connection_type is left out.
            enriched.putString("connection_type", active == null ? "offline"
                    : active.getType() == 1 ? "wifi" : active.getType() == 0 ? "mobile" : "other");
        } catch (RuntimeException ignored) {
        }

        // ── Copy allowlisted diagnostic fields ──
        String[] stringKeys = {"host", "frame_host", "stage", "scheme", "name", "shape", "reason", "video_mime", "codecs"};
        for (String key : stringKeys) {
            if (data.has(key)) {
                String value = data.optString(key);
                if (value == null) value = "";
                else if (!value.matches("[a-zA-Z0-9_.,:/-]{1,100}")) value = "redacted";
                enriched.putString(key, value);
            }
        }
        String[] longKeys = {"code", "duration_ms", "elapsed_ms", "streams", "ready",
                "network", "position_ms", "video_width", "video_height"};
        for (String key : longKeys) {
            if (data.has(key)) {
                long value = data.optLong(key);
                // Numbers are clamped to the range -10000 to 86,400,000, one day in milliseconds.
                // For example, 90,000,000 becomes 86,400,000 and -50,000 becomes -10000.
                enriched.putLong(key, Math.max(-10000L, Math.min(86_400_000L, value)));
            }
        }
        String[] boolKeys = {"encrypted", "wasm"};
        for (String key : boolKeys) {
            if (data.has(key)) {
                // Booleans are stored as 1 or 0 longs.
                enriched.putLong(key, data.optBoolean(key) ? 1L : 0L);
            }
        }

        // ── Playback state updates ──
        if (kind.equals("media_video_frame")) {
            // Only the exact name "decoded_video_frames" is kept; any other frame event counts as
            // a rendered frame.
            if (this.onVideoFrame != null) this.onVideoFrame.run();
            this.analytics.onStarted(data.optString("name")
                    .equals("decoded_video_frames") ? "decoded_video_frames" : "rendered_video_frame");
        }
        if (kind.equals("media_playing")) {
            this.analytics.attempt.resume();
            this.analytics.onResume();
        }
        if (kind.equals("media_waiting") || kind.equals("media_stalled")) {
            this.analytics.onBuffering();
        }
        if (kind.equals("media_video_stall")) {
            AttemptState attempt = this.analytics.attempt;
            // These state updates run before the dedupe check, so repeated events still reach the
            // tracker.
            attempt.startBuffering();
            attempt.stallPending = true;
        }
        if (kind.equals("media_pause")) this.analytics.onPause("observed_html_video");
        if (kind.equals("media_ended")) this.analytics.onCompleted();

        // ── Dedupe key for reported events ──
        String key = new StringBuilder(kind + "|")
                .append(enriched.getString("host", "")).append("|")
                .append(enriched.getString("frame_host", "")).append("|")
                .append(enriched.getString("stage", "")).append("|")
                .append(enriched.getLong("code")).append("|")
                .append(enriched.getString("name", ""))
                .toString();

        // ── Verification resume: notify the owner, nothing is reported. ──
        if (kind.equals("verification_resume") && data.optString("name").equals("gated_config_without_token")) {
            String resumeFrameHost = data.optString("frame_host");
            if (this.allowedOrigins == null || !this.allowedOrigins.contains("https://" + resumeFrameHost)) return;
            final int resumeGeneration = this.generation;
            if (this.gatedConfigCallback != null) {
                this.webView.post(new StringDispatchTask(this, resumeGeneration, resumeFrameHost, 1));
            }
            return;
        }

        // ── Player failure class — gates recovery and reporting ──
        boolean isFailureEvent = kind.equals("provider_error") || kind.equals("media_error");

        // ── A rate-limited provider only notifies the rate-limit callback. ──
        if (kind.equals("provider_error") && data.optString("name").equals("rate_limited")) {
            String limitedFrameHost = data.optString("frame_host");
            final int limitedGeneration = this.generation;
            if (this.allowedOrigins != null
                    && (this.allowedOrigins.contains("https://" + limitedFrameHost)
                            || this.allowedOrigins.contains("http://" + limitedFrameHost))
                    && this.onStreamError != null) {
                this.webView.post(new StringDispatchTask(this, limitedGeneration, limitedFrameHost, 2));
            }
            return;
        }

        synchronized (this.reportedKeys) {
            // Other events stop once 90 have been reported, and failure events keep going until
            // 100. The last ten slots of each generation are therefore left for failures.
            if (this.reportCount >= (isFailureEvent ? 100 : 90)) return;
            // A duplicate key is dropped without using up a slot.
            if (!this.reportedKeys.add(key)) return;
            this.reportCount++;
        }

        // ── Preceding failure correlation (failure events only) ──
        if (isFailureEvent && this.lastFailure != null) {
            enriched.putString("preceding_failure", this.lastFailure.getString("kind"));
            enriched.putString("preceding_stage", this.lastFailure.getString("stage", ""));
            enriched.putString("preceding_name", this.lastFailure.getString("name", ""));
            enriched.putString("preceding_reason", this.lastFailure.getString("reason", ""));
            enriched.putLong("preceding_code", this.lastFailure.getLong("code"));
        }

        // ── Remember the last API or wasm failure for correlation. ──
        if (kind.equals("wasm_error")
                || (kind.startsWith("api_") && kind.endsWith("error"))
                || ((kind.equals("fetch_error") || kind.equals("http_error"))
                    && Arrays.asList("stream_api", "metadata_api", "wasm")
                        .contains(enriched.getString("stage")))) {
            this.lastFailure = new Bundle(enriched);
        }

        // ── Record the event locally and send a trimmed bundle to analytics. ──
        JSONObject report = new JSONObject();
        // If copying a value throws, the record keeps only the fields copied before it.
        try {
            Set<String> enrichedKeys = enriched.keySet();
            for (String key2 : enrichedKeys) {
                report.put(key2, enriched.get(key2));
            }
        } catch (Exception e) {
        }
        DiagnosticsManager.recordCriticalEvent("embed_diagnostic", report);

        // Trim to at most 21 entries, dropping optional fields first.
        Bundle analyticsBundle = new Bundle(enriched);
        // While the bundle has more than 21 entries, the first optional field still present, in
        // list order, is removed. For example, 24 entries with position_ms, network and ready lose
        // those three. When no optional field is left, the loop stops even if the bundle is still
        // over 21.
        while (analyticsBundle.size() > 21) {
            String removed = null;
            String[] optionalFields = {"position_ms", "network", "ready", "streams", "shape",
                    "encrypted", "wasm", "duration_ms", "elapsed_ms", "preceding_reason"};
            for (String optionalField : optionalFields) {
                if (analyticsBundle.containsKey(optionalField)) {
                    removed = optionalField;
                    break;
                }
            }
            if (removed == null) break;
            analyticsBundle.remove(removed);
        }
        Analytics.logEvent("embed_diagnostic", analyticsBundle);
        // Frame events are logged but not sent as evidence, and evidence is sent only while the
        // tracker's attempt is active.
        if (!kind.equals("media_video_frame")) {
            PlaybackTracker tracker = this.analytics;
            LinkedHashMap evidence = PlaybackTracker.filterEventFields(enriched);
            if (tracker.attempt.active) tracker.attempt.sendEvent("evidence", kind, evidence);
        }

        // ── Playing flag ──
        if (kind.equals("media_playing")) {
            // A repeated media_playing builds the same dedupe key and is dropped above, so this
            // block runs once per generation.
            this.playing = true;
            if (this.onFirstPlaying != null) this.onFirstPlaying.run();
            this.analytics.onResume();
        }

        // ── Recovery decision ──
        boolean fatal = (kind.equals("fetch_error") || kind.equals("http_error")
                        || kind.equals("xhr_error") || kind.equals("resource_error"))
                && Arrays.asList("stream_api", "metadata_api", "frame_api", "token",
                    "wasm", "manifest", "segment").contains(data.optString("stage"))
                && !"AbortError".equals(data.optString("name"))
                && !data.optString("host").isEmpty()
                && !DiagnosticsHelper.isPrivateHost(data.optString("host"))
                && (!data.has("scheme") || Arrays.asList("http", "https").contains(data.optString("scheme")));
        // Start timeouts before playback or a user prompt also trigger recovery.
        boolean startTimeoutRecovery = kind.equals("playback_start_timeout") && !this.playing
                && !this.waitingForUser;
        // HTTP 429 from a player API only notifies the rate-limit callback.
        boolean isRateLimited = (kind.equals("http_error") || kind.equals("xhr_error")
                || kind.equals("api_shape"))
                && data.optInt("code") == 429
                && Arrays.asList("stream_api", "metadata_api", "frame_api", "token",
                    "manifest", "segment").contains(data.optString("stage"));
        if (isRateLimited) {
            final int gen3 = generation;
            if (onStreamError != null) {
                this.webView.post(new CheckLeaseTask(gen3, 7, this, data));
            }
            return;
        }
        // Recovery is posted for failures, fatal network errors, start timeouts and video stalls.
        // It is skipped while the page's own decode recovery is active or has failed, and when no
        // listener is set.
        if ((isFailureEvent || fatal || startTimeoutRecovery || kind.equals("media_video_stall"))
                && !this.recoveryFailed && this.failureListener != null) {
            // optString falls back only when "host" is missing, so a host that is present but
            // empty is replaced by frame_host on the next line.
            String failedHost = data.optString("host", data.optString("frame_host", ""));
            if (failedHost.isEmpty()) failedHost = data.optString("frame_host", "");
            final String finalHost = failedHost;
            final int gen2 = generation;
            // Only fatal network failures count as recoverable. Media errors, provider errors,
            // timeouts and stalls are posted with false.
            final boolean recoverable = fatal && Arrays.asList("stream_api", "metadata_api",
                    "frame_api", "token", "wasm", "manifest", "segment").contains(data.optString("stage"));
            final int failureCode = data.optInt("code", 0);
            this.webView.post(new ViewTask(
                    this, gen2, recoverable, finalHost, failureCode));
        }

        // ── Failure reporting; Crashlytics only once ──
        if (isFailureEvent) {
            enriched.putString("failure_category", "embed");
            // The tracker gets the kind with an "embed_" prefix, for example "embed_media_error".
            this.analytics.onError("embed_".concat(kind), enriched);
            // crashReported is never cleared by reset, so one exception is recorded per bridge.
            if (!crashReported) {
                crashReported = true;
                try {
                    CustomKeysAndValues.Builder crashKeys = new CustomKeysAndValues.Builder();
                    Set<String> allKeys = enriched.keySet();
                    for (String k : allKeys) {
                        // Only allowlisted diagnostic fields, no WebView data
                        crashKeys.putString(k, String.valueOf(enriched.get(k)));
                    }
                    // The exception message is the event kind, and every enriched field goes along
                    // as a custom key.
                    FirebaseCrashlytics.getInstance()
                            .recordException(
                                    new EmbedFailureException(enriched.getString("kind", "unknown")),
                                    crashKeys.build());
                } catch (RuntimeException e) {
                }
            }
        }
    }

    // ── Unregister ──────────────────────────────────────────────────────────

    /** A new page load of url starts under this bridge. */
    public final void onLoadStarted(String url) {
        // The first load attaches the channels and scripts for its origin; later loads start a
        // new document generation.
        if (this.started) {
            reset();
        } else {
            attach(url);
        }
    }

    /** Drops the injected scripts when the pane closes, e.g. after destroyed was set. */
    public final void release() {
        unregisterScripts();
    }

    public final void unregisterScripts() {
        // Clears the live list itself after trying every handle, so a failed removal still drops
        // its handle and also blocks later injection.
        ArrayList copy = this.scriptHandles;
        for (ScriptHandler handle : (ArrayList<ScriptHandler>) copy) {
            try {
                handle.remove();
            } catch (Exception | LinkageError e) {
                this.injectionFailed = true;
            }
        }
        copy.clear();
    }

    public final void registerScripts() {
        // Old handles are removed first, so re-registering never leaves two copies of a script in
        // new documents.
        this.unregisterScripts();
        if (this.destroyed || this.injectionFailed) return;

        try {
            // Each script gets a prelude with the document generation, the
            // resume flag and the player origins.
            for (Map.Entry script : (Set<Map.Entry>) this.scripts.entrySet()) {
                // The prelude is rebuilt from current state each time. Generation 3 with no user
                // start gives the generation as 3, the resume flag as false, and the allowed
                // origins as a JSON array.
                String prelude = "window.__fenreRenDocumentGeneration=" + this.generation
                        + ";window.__fenreRenResumeUserStart=" + this.userStartRequested
                        + ";window.__fenreRenPlayerOrigins=" + new JSONArray(this.allowedOrigins) + ";";
                // The diagnostics script runs on any origin. The other three run only on the
                // allowed origins.
                java.util.Set allowedOriginSet =
                        ((String) script.getKey()).equals("player_diagnostics.js")
                        ? java.util.Collections.singleton("*") : this.allowedOrigins;
                this.scriptHandles.add(WebViewCompat.addDocumentStartJavaScript(
                        this.webView, prelude + (String) script.getValue(), allowedOriginSet));
            }
        } catch (Exception | LinkageError e) {
            // A failure part way through removes the scripts already added and stops all later
            // registration.
            this.injectionFailed = true;
            this.unregisterScripts();
        }
    }
}
