/*
 * Loads a playback source into VodPlayerPane, in three modes. Mode 0 runs on the UI thread. It
 * either loads the pane's embed URL (or calls beginLoad when there is none), or starts the host
 * lookup and loads the given URL. URLs that EmbedHostSettings.isVidsrcUrl flags are sent to
 * resolveExecutor as a mode 1 task. Mode 1 resolves the URL there and hands the result back
 * through runOnUiThread as mode 2, which loads it if the pane is still usable. Each load first
 * sets allowedHost to the host of the URL being loaded.
 */
package tv.fenreren.android.ui;

import android.net.Uri;
import android.os.Handler;

import java.util.Collections;
import java.util.Map;

import app.catalog.EmbedHostSettings;
import app.proxy.PlaybackController;
import tv.fenreren.android.MainActivity;

public final class LoadUrlTask implements Runnable {
    public final int mode;
    public final VodPlayerPane owner;
    public final String url;
    public final MainActivity activity;

    /**
     * This constructor always makes a mode 1 (resolve) task; the other constructor takes any mode.
     */
    public LoadUrlTask(VodPlayerPane vodPlayerPane, String str, MainActivity mainActivity) {
        this.mode = 1;
        this.owner = vodPlayerPane;
        this.url = str;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                {
                    VodPlayerPane owner = this.owner;
                    Runnable timeoutTask = owner.timeoutTask;
                    Handler handler = owner.handler;
                    PlaybackController loader = owner.sourceLoader;
                    PlayerDiagnosticsBridge tracker = owner.playbackTracker;
                    // A closed pane, or one keeping its WebView, gets no new load.
                    if (!owner.closed && !owner.keepWebView) {
                        if (owner.localSource != null) {
                            String embedUrl = owner.embedUrl;
                            if (embedUrl == null) {
                                // With a local source but no embed URL, the load starts through
                                // beginLoad instead.
                                owner.beginLoad();
                            } else {
                                owner.allowedHost = Uri.parse(embedUrl).getHost();
                                tracker.onLoadStarted(owner.embedUrl);
                                String current = owner.embedUrl;
                                Map headers = owner.headers;
                                // Null headers become an empty map, so the loader always gets a
                                // map.
                                loader.load(current, headers == null ? Collections.EMPTY_MAP : headers);
                            }
                        } else {
                            MainActivity activity = this.activity;
                            EmbedHostSettings.startHostLookup(activity);
                            String url = this.url;
                            if (!EmbedHostSettings.isVidsrcUrl(url)) {
                                owner.allowedHost = Uri.parse(url).getHost();
                                tracker.onLoadStarted(url);
                                loader.load(url, Collections.EMPTY_MAP);
                            } else {
                                // resolve the address off the main thread, then load it there
                                owner.loadTask = VodPlayerPane.resolveExecutor.submit(new LoadUrlTask(owner, url, activity));
                            }
                            // Removing the timeout first keeps only one pending. The timeout is
                            // re-armed only in this non-local branch.
                            handler.removeCallbacks(timeoutTask);
                            // The delay is never below 15 s: a getLoadTimeoutMs of 8000 gives
                            // 15000, and 30000 stays 30000.
                            handler.postDelayed(timeoutTask, Math.max(15000L, owner.getLoadTimeoutMs()));
                        }
                    }
                    return;
                }
            case 1:
                {
                    // Runs on the resolveExecutor thread, so a slow resolution does not block the
                    // UI.
                    String resolved = EmbedHostSettings.resolveEmbedUrl(this.url);
                    VodPlayerPane owner = this.owner;
                    MainActivity activity = this.activity;
                    // The resolved URL is loaded on the UI thread by a mode 2 task.
                    activity.runOnUiThread(new LoadUrlTask(owner, activity, resolved, 2));
                    return;
                }
            default:
                {
                    VodPlayerPane owner = this.owner;
                    // Checked again because the pane may have closed, or the activity may be
                    // finishing, while the URL was being resolved.
                    if (!owner.closed && !owner.keepWebView && !this.activity.isFinishing()) {
                        String url = this.url;
                        owner.allowedHost = Uri.parse(url).getHost();
                        owner.playbackTracker.onLoadStarted(url);
                        PlaybackController loader = owner.sourceLoader;
                        loader.load(url, Collections.EMPTY_MAP);
                    }
                    return;
                }
        }
    }

    /**
     * Sets any mode. Mode 0 and mode 2 tasks must come from this constructor.
     */
    public LoadUrlTask(VodPlayerPane vodPlayerPane, MainActivity mainActivity, String str, int i) {
        this.mode = i;
        this.owner = vodPlayerPane;
        this.activity = mainActivity;
        this.url = str;
    }
}
