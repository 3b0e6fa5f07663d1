/*
 * Background job with three modes that share fields whose meaning depends on the mode. Mode 0
 * loads subtitles for an IMDb id, language, season and episode: first from the resume cache on
 * disk, otherwise by searching and fetching up to three results. Mode 1 runs a free-text subtitle
 * search. Mode 2, built by the second constructor, resolves a stream download for a media item.
 * Results and errors go back to the main thread, and the subtitle modes stop early once the
 * controller is closed or its requestId has moved on.
 */
package tv.fenreren.android.ui;

import android.app.Activity;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.bootstrap.StreamResolver;
import android.util.Pair;
import resolver.DownloadTaskFactory;
import media.ContentKind;
import media.MediaItem;
import app.proxy.LocalProxyServer;
import app.proxy.ProxyException;
import tasks.CheckLeaseTask;
import tv.fenreren.android.MainActivity;

public final class SetSourceTask implements Runnable {
    public final int mode;

    /**
     * A NativeSubtitleController in modes 0 and 1, a VodPlayerPane in mode 2.
     */
    public final Object owner;

    /**
     * The IMDb id or the query text (a String) in modes 0 and 1, a MediaItem in mode 2.
     */
    public final Object input;

    /**
     * The controller's requestId at the time the task was queued; a different current value means
     * the task is stale. In mode 2 it is passed to resolveDownload.
     */
    public final int requestId;

    public final int season;

    /**
     * A language code in modes 0 and 1; in mode 2 it is the MainActivity used for runOnUiThread.
     */
    public final Object language;

    /**
     * The episode in modes 0 and 1; in mode 2 the direction value handed back to the pane.
     */
    public final int episode;

    public SetSourceTask(NativeSubtitleController owner, int requestId, String input, int season, int episode, String language, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.requestId = requestId;
        this.input = input;
        this.season = season;
        this.episode = episode;
        this.language = language;
    }

    /**
     * Here season stores the anchor passed to resolveDownload and language stores the activity.
     */
    public SetSourceTask(VodPlayerPane owner, MediaItem input, int requestId, int season, MainActivity language, int episode) {
        this.mode = 2;
        this.owner = owner;
        this.input = input;
        this.requestId = requestId;
        this.season = season;
        this.language = language;
        this.episode = episode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                NativeSubtitleController c = (NativeSubtitleController)owner;
                NativeSubtitleController owner = c;
                String imdbId = (String)input;
                int season = this.season;
                int episode = this.episode;
                String language = (String)this.language;
                // Skips all work if the controller closed or a newer request replaced this one
                // while the task waited.
                if (owner.closed || requestId != owner.requestId) return;
                Pair<String, List<SubtitleCue>> cached = null;
                // Reuse subtitles saved on disk before searching again; stale or unreadable files are removed
                synchronized (SubtitleResumeCache.lock) {
                    // fileFor returns null for an id or language it rejects, which skips the
                    // cache.
                    File file = owner.store.fileFor(imdbId, language, season, episode);
                    if (file != null && file.isFile()) {
                        try {
                            // Entries older than 30 days (2,592,000,000 ms) or larger than 4 MiB
                            // are deleted instead of read.
                            if (System.currentTimeMillis() - file.lastModified() <= 2592000000L && file.length() <= 4194304L) {
                                JSONObject object = new JSONObject(new String(OpenSubtitlesClient.readLimited(new AtomicFile(file).openRead()), StandardCharsets.UTF_8));
                                JSONArray jsonArray = object.getJSONArray("cues");
                                // A file with more than 50000 cues leaves cached null but is not
                                // deleted, so a search runs.
                                if (jsonArray.length() <= 50000) {
                                    List<SubtitleCue> list = new ArrayList<>();
                                    boolean valid = true;
                                    long last = -1L;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONArray cue = jsonArray.getJSONArray(i);
                                        long start = cue.getLong(0);
                                        long end = cue.getLong(1);
                                        String text = cue.getString(2);
                                        // Cues must be sorted by start, start at 0 or later, end
                                        // after start and at most 48 h (172,800,000 ms), with text
                                        // of 1 to 4096 characters. One bad cue, such as [1000,
                                        // 900, "Hi"], discards every cue from the file, though the
                                        // file itself is kept.
                                        if (start < last || start < 0L || end <= start || end > 172800000L || text.length() > 4096 || text.isEmpty()) {
                                            valid = false;
                                            break;
                                        }
                                        list.add(new SubtitleCue(start, end, text));
                                        last = start;
                                    }
                                    if (valid && !list.isEmpty()) {
                                        // A missing label falls back to "Subtitle".
                                        cached = Pair.create(object.optString("label", "Subtitle"), list);
                                    }
                                }
                            } else {
                                file.delete();
                            }
                        } catch (Exception exception) {
                            // Unreadable or malformed JSON deletes the file.
                            file.delete();
                        }
                    }
                }
                if (cached != null) {
                    // On a cache hit the cues go to the main thread through CheckLeaseTask kind 9
                    // and the network is not used.
                    owner.handler.post(new CheckLeaseTask(requestId, 9, (NativeSubtitleController)owner, cached));
                } else try {
                    List<DownloadItem> readLimited = owner.taskRunner.searchSubtitles(imdbId, language, season, episode);
                    int n = 0;
                    // Tries at most the first three results in order and checks for staleness
                    // again before each fetch.
                    while (n < Math.min(3, readLimited.size())) {
                        if (owner.closed || requestId != owner.requestId) return;
                        DownloadItem first = readLimited.get(n);
                        try {
                            List<SubtitleCue> fetch = (List<SubtitleCue>) owner.taskRunner.fetch(first.fileId, new PlayerCallbacks(7, first));
                            // The first fetch that succeeds is posted to the UI and ends the task.
                            owner.handler.post(new UiUpdateTask(c, requestId, fetch, first, 0));
                            return;
                        }
                        catch (Exception fetchException) {
                            if (owner.closed || requestId != owner.requestId) return;
                            // Each failed fetch is reported. A ProxyException stops the loop,
                            // while any other error moves on to the next result.
                            owner.handler.post(new SearchErrorRunnable(c, requestId, fetchException, 0));
                            if (fetchException instanceof ProxyException) return;
                        }
                        finally {
                            ++n;
                        }
                    }
                }
                catch (Exception searchException) {
                    // A failed search is reported with a different code than per-fetch failures
                    // (0) and manual search failures (2).
                    owner.handler.post(new SearchErrorRunnable(c, requestId, searchException, 1));
                    return;
                }
                // Reached when the search returned no results or every tried fetch failed; nothing
                // is posted beyond the per-fetch errors.
                return;
            }
            case 1: {
                NativeSubtitleController c = (NativeSubtitleController)owner;
                NativeSubtitleController controller = c;
                String query = (String)input;
                int season = this.season;
                int episode = this.episode;
                String language = (String)this.language;
                if (controller.closed || requestId != controller.requestId) return;
                try {
                    List<DownloadItem> results = controller.taskRunner.searchSubtitles(query, language, season, episode);
                    // The result list goes to the UI through CheckLeaseTask kind 10. Unlike mode
                    // 0, staleness is checked only once, before the search.
                    controller.handler.post(new CheckLeaseTask(requestId, 10, c, results));
                    return;
                }
                catch (Exception ex) {
                    controller.handler.post(new SearchErrorRunnable(c, requestId, ex, 2));
                }
                return;
            }
            default: {
                VodPlayerPane c = (VodPlayerPane)owner;
                MediaItem item = (MediaItem)input;
                int reqId = requestId;
                int anchor = season;
                Activity activity = (MainActivity)language;
                int dir = episode;
                // Timestamp taken before resolving and handed back with the result.
                long snapSerial = SystemClock.elapsedRealtime();
                DownloadTaskFactory task;
                try {
                    StreamResolver resolver = new StreamResolver();
                    // The proxy port is read from the running LocalProxyServer's bound server
                    // socket.
                    resolver.useProxy = true;
                    // Route the request through the app's local proxy
                    resolver.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", LocalProxyServer.getInstance().serverSocket.getLocalPort()));
                    // TV items resolve as "tv" and every other kind as "movie".
                    String mediaType = item.kind == ContentKind.TV ? "tv" : "movie";
                    task = resolver.resolveDownload(mediaType, item.id, reqId, anchor);
                }
                catch (Exception ex) {
                    // Resolve failures go back to the pane with CheckLeaseTask kind 13 and the
                    // direction value.
                    activity.runOnUiThread(new CheckLeaseTask(dir, 13, c, ex));
                    return;
                }
                try {
                    // On success the pane gets the direction, the start timestamp and the download
                    // task on the UI thread. If posting throws, the same error path as a failed
                    // resolve is used.
                    activity.runOnUiThread(new CheckLeaseTask(c, dir, snapSerial, task));
                }
                catch (Exception ex) {
                    activity.runOnUiThread(new CheckLeaseTask(dir, 13, c, ex));
                }
            }
        }
    }
}
