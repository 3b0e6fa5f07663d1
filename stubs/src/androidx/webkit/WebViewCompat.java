// Stand-in for androidx.webkit (not served): only the members the app calls.
// The stand-in WebView runs no page script, so it keeps what the app registers on each WebView
// (document-start scripts with their origin rules, message listeners by JavaScript object name).
package androidx.webkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.internal.WebViewFeatureInternal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
    private static final Map<WebView, List<ScriptEntry>> SCRIPTS = new WeakHashMap<>();
    private static final Map<WebView, Map<String, ListenerEntry>> LISTENERS = new WeakHashMap<>();

    private WebViewCompat() {
    }

    /** Told each message a page posts through the JavaScript object the listener was added as. */
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    /** Told once WebView start-up has finished, on the UI thread. */
    public interface WebViewStartUpCallback {
        void onSuccess(WebViewStartUpResult result);
    }

    private static final class ScriptEntry {
        final String script;
        final Set<String> allowedOriginRules;

        ScriptEntry(String script, Set<String> allowedOriginRules) {
            this.script = script;
            this.allowedOriginRules = allowedOriginRules;
        }
    }

    private static final class ListenerEntry {
        final Set<String> allowedOriginRules;
        final WebMessageListener listener;

        ListenerEntry(Set<String> allowedOriginRules, WebMessageListener listener) {
            this.allowedOriginRules = allowedOriginRules;
            this.listener = listener;
        }
    }

    /**
     * Adds a script run at the start of every later document whose origin matches a rule ("*" or
     * "https://host[:port]"). Needs DOCUMENT_START_SCRIPT.
     */
    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script,
            Set<String> allowedOriginRules) {
        WebViewFeatureInternal.require(WebViewFeature.DOCUMENT_START_SCRIPT);
        final ScriptEntry entry = new ScriptEntry(script, checkRules(allowedOriginRules));
        final List<ScriptEntry> scripts;
        // Only recorded in this stub, which injects nothing into pages; androidx.webkit has the
        // WebView run the script.
        synchronized (SCRIPTS) {
            List<ScriptEntry> list = SCRIPTS.get(webView);
            if (list == null) {
                list = new ArrayList<>();
                SCRIPTS.put(webView, list);
            }
            list.add(entry);
            scripts = list;
        }
        return new ScriptHandler() {
            @Override
            public void remove() {
                synchronized (SCRIPTS) {
                    scripts.remove(entry);
                }
            }
        };
    }

    /**
     * Makes a JavaScript object of that name post to listener from pages whose origin matches a
     * rule. Needs WEB_MESSAGE_LISTENER; a name already in use on the WebView is refused.
     */
    public static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebMessageListener listener) {
        WebViewFeatureInternal.require(WebViewFeature.WEB_MESSAGE_LISTENER);
        if (jsObjectName == null || jsObjectName.isEmpty() || listener == null) {
            throw new IllegalArgumentException("jsObjectName and listener are required");
        }
        Set<String> rules = checkRules(allowedOriginRules);
        // Only recorded in this stub: no JavaScript object reaches the page and the listener is
        // never called, unlike androidx.webkit.
        synchronized (LISTENERS) {
            Map<String, ListenerEntry> byName = LISTENERS.get(webView);
            if (byName == null) {
                byName = new LinkedHashMap<>();
                LISTENERS.put(webView, byName);
            }
            if (byName.containsKey(jsObjectName)) {
                throw new IllegalArgumentException(jsObjectName + " is already added to this WebView");
            }
            byName.put(jsObjectName, new ListenerEntry(rules, listener));
        }
    }

    public static void removeWebMessageListener(WebView webView, String jsObjectName) {
        WebViewFeatureInternal.require(WebViewFeature.WEB_MESSAGE_LISTENER);
        synchronized (LISTENERS) {
            Map<String, ListenerEntry> byName = LISTENERS.get(webView);
            if (byName != null) {
                byName.remove(jsObjectName);
            }
        }
    }

    /** The package of the WebView implementation in use, or null when there is none. */
    public static PackageInfo getCurrentWebViewPackage(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            return WebView.getCurrentWebViewPackage();
        }
        // Below SDK 26 this stub always gives null, while androidx.webkit still looks the package
        // up from SDK 21 on.
        return null;
    }

    /**
     * Starts the WebView: the background part on config's executor, then (when the config asks
     * for it) the UI-thread part, which loads the default user agent; callback.onSuccess then runs
     * on the UI thread with the time the UI thread spent.
     */
    public static void startUpWebView(final Context context, final WebViewStartUpConfig config,
            final WebViewStartUpCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        config.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        long uiTime = 0L;
                        if (config.shouldRunUiThreadStartUpTasks()) {
                            long start = SystemClock.uptimeMillis();
                            WebSettings.getDefaultUserAgent(context.getApplicationContext());
                            uiTime = SystemClock.uptimeMillis() - start;
                        }
                        final Long total = uiTime;
                        callback.onSuccess(new WebViewStartUpResult() {
                            @Override
                            public Long getTotalTimeInUiThreadMillis() {
                                return total;
                            }

                            @Override
                            public Long getMaxTimePerTaskInUiThreadMillis() {
                                return total;
                            }

                            @Override
                            public List<Throwable> getBlockingStartUpLocations() {
                                return Collections.emptyList();
                            }

                            @Override
                            public List<Throwable> getAsyncStartUpLocations() {
                                return Collections.emptyList();
                            }
                        });
                    }
                });
            }
        });
    }

    /** Each rule is "*" or a scheme://host[:port] origin with no path. */
    private static Set<String> checkRules(Set<String> rules) {
        if (rules == null) {
            throw new IllegalArgumentException("allowedOriginRules is null");
        }
        for (String rule : rules) {
            if (rule == null) {
                throw new IllegalArgumentException("allowedOriginRules holds null");
            }
            if (rule.equals("*")) {
                continue;
            }
            Uri uri = Uri.parse(rule);
            String path = uri.getPath();
            if (uri.getScheme() == null || uri.getHost() == null || (path != null && !path.isEmpty())) {
                throw new IllegalArgumentException("Not an origin rule: " + rule);
            }
        }
        return Collections.unmodifiableSet(new LinkedHashSet<>(rules));
    }
}
