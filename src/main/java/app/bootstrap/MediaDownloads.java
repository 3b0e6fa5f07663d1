/*
 * Process-wide state for offline media downloads built on Media3: a lazily created DownloadManager
 * whose tasks write into a SimpleCache under the app's files directory, plus a standalone download
 * index for reads made before the manager exists. buildQualityOptions turns a prepared
 * DownloadHelper's tracks into one choice per video height. getDownloads is the entry point for
 * listing: off the main thread it reads the index directly through loadDownloads, while on the
 * main thread it returns a copy of the `downloads` snapshot and may queue a refresh task. `lock`
 * guards manager creation; getDatabase and loadDownloads synchronize on the class instead.
 */
package app.bootstrap;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;

import app.catalog.SortComparator;
import app.dispatch.NamedThreadFactory;
import app.offline.DownloadTaskFactory;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Util;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.WritableDownloadIndex;
import androidx.media3.exoplayer.source.TrackGroupArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import tv.fenreren.android.R;

public abstract class MediaDownloads {

    /**
     * Written once under `lock`; volatile so loadDownloads can read it without taking that lock.
     */
    public static volatile DownloadManager downloadManager;
    /**
     * Uses a NoOpCacheEvictor, so downloaded media stays until removed explicitly.
     */
    public static SimpleCache cache;
    public static ExecutorService downloadExecutor;

    /**
     * Built by getDatabase only for reads before the manager exists; it is a separate index from
     * the one the manager opens.
     */
    public static DefaultDownloadIndex database;

    public static final Object lock = new Object();

    /**
     * Two threads and a queue of eight, so a submission arriving when both threads are busy and
     * eight tasks are waiting is rejected by the default policy.
     */
    public static final ThreadPoolExecutor threadPool;

    /**
     * Snapshot served to main-thread callers; it is empty until something replaces it.
     */
    public static volatile List downloads;

    /**
     * Set by the caller that queues a refresh, so at most one refresh is queued while it stays
     * set.
     */
    public static final AtomicBoolean refreshScheduled;

    /**
     * Starts at -1000 so the first 500 ms check passes: elapsedRealtime() is never negative, so
     * the difference is at least 1000.
     */
    public static volatile long lastRefreshTime;

    public static final ExecutorService refreshExecutor;

    static {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue(8), new NamedThreadFactory(4));
        threadPool = threadPoolExecutor;
        // Lets even the two core threads exit after 30 idle seconds.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        downloads = Collections.EMPTY_LIST;
        refreshScheduled = new AtomicBoolean();
        lastRefreshTime = -1000L;
        refreshExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(5));
    }

    /**
     * Keeps, for each positive height, the track with the highest bitrate and returns the options
     * tallest first because of the reversed key order. Each option records its period, group and
     * track indices.
     */
    public static ArrayList buildQualityOptions(Context context, DownloadHelper playback) {
        TreeMap treeMap = new TreeMap(Collections.reverseOrder());
        for (int i = 0; i < playback.getPeriodCount(); i++) {
            TrackGroupArray periodGroup = playback.getTrackGroups(i);
            for (int i2 = 0; i2 < periodGroup.length; i2++) {
                TrackGroup trackGroup = periodGroup.get(i2);
                for (int i3 = 0; i3 < trackGroup.length; i3++) {
                    Format format = trackGroup.getFormat(i3);
                    int height = format.height;
                    int bitrate = format.bitrate;
                    if (height > 0) {
                        QualityOption qualityOption = (QualityOption) treeMap.get(height);
                        // The comparison is strict, so on equal bitrates the first track seen is
                        // kept.
                        if (qualityOption == null || bitrate > qualityOption.bitrate) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(height >= 2160 ? "4K · " : "");
                            sb.append(height);
                            sb.append("p");
                            // Unknown or zero bitrates get no suffix; for example, height 2160 at
                            // 8,000,000 bps gives "4K · 2160p · 8.0 Mbps".
                            sb.append(bitrate > 0 ? " · ".concat(String.format(Locale.ROOT, "%.1f Mbps", Double.valueOf(bitrate / 1000000.0d))) : "");
                            treeMap.put(height, new QualityOption(sb.toString(), height, i, i2, i3, format.bitrate));
                        }
                    }
                }
            }
        }
        ArrayList arrayList = new ArrayList(treeMap.values());
        if (arrayList.isEmpty()) {
            // No track with a known height: offer the best video track, or a generic entry
            QualityOption fallback = null;
            for (int i = 0; i < playback.getPeriodCount(); i++) {
                TrackGroupArray periodGroup = playback.getTrackGroups(i);
                for (int i2 = 0; i2 < periodGroup.length; i2++) {
                    TrackGroup trackGroup = periodGroup.get(i2);
                    for (int i3 = 0; i3 < trackGroup.length; i3++) {
                        Format format = trackGroup.getFormat(i3);
                        String mimeType = format.sampleMimeType;
                        int bitrate = format.bitrate;
                        // Only tracks with a video MIME type qualify; the first one is taken even
                        // if its bitrate is unknown.
                        if (mimeType != null && MimeTypes.isVideo(mimeType) && (fallback == null || bitrate > fallback.bitrate)) {
                            fallback = new QualityOption("Original quality" + (bitrate > 0 ? " · ".concat(String.format(Locale.ROOT, "%.1f Mbps", Double.valueOf(bitrate / 1000000.0d))) : ""), 0, i, i2, i3, format.bitrate);
                        }
                    }
                }
            }
            // Indices of -1 mark an entry that points at no concrete track.
            arrayList.add(fallback != null ? fallback : new QualityOption(context.getString(R.string.l10n_original_quality), 0, -1, -1, -1, -1));
        }
        return arrayList;
    }

    // True when no usable language is listed, or one of them matches the given language
    public static boolean matchesLanguage(String language, ArrayList languages) {
        if (language == null || language.isEmpty()) {
            return true;
        }
        String normalized = Util.normalizeLanguageCode(language);
        boolean hasKnownLanguage = false;
        Iterator it = languages.iterator();
        while (it.hasNext()) {
            String candidate = Util.normalizeLanguageCode((String) it.next());
            // Empty and "und" entries are skipped and do not count as known, so a list holding
            // only those still matches.
            if (candidate != null && !candidate.isEmpty() && !candidate.equals("und")) {
                Locale forLanguageTag = Locale.forLanguageTag(normalized);
                Locale forLanguageTag2 = Locale.forLanguageTag(candidate);
                // Languages must be equal, while countries only need to match when both sides give
                // one: "en" matches "en-US", but "en-GB" does not match "en-US".
                if (forLanguageTag.getLanguage().equals(forLanguageTag2.getLanguage())
                        && (forLanguageTag.getCountry().isEmpty() || forLanguageTag2.getCountry().isEmpty()
                        || forLanguageTag.getCountry().equals(forLanguageTag2.getCountry()))) {
                    return true;
                }
                hasKnownLanguage = true;
            }
        }
        return !hasKnownLanguage;
    }

    /**
     * Linear scan by request id that returns null when nothing matches; on the main thread it
     * searches the possibly stale snapshot.
     */
    public static Download findDownload(Context context, String str) {
        Iterator it = getDownloads(context).iterator();
        while (it.hasNext()) {
            MediaInfo mediaInfo = (MediaInfo) it.next();
            if (mediaInfo.source.request.id.equals(str)) {
                return mediaInfo.source;
            }
        }
        return null;
    }

    public static ArrayList getDownloads(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Queues nothing if a refresh ran within the last 500 ms; compareAndSet lets only one
            // of several concurrent callers queue the task.
            if (SystemClock.elapsedRealtime() - lastRefreshTime >= 500 && refreshScheduled.compareAndSet(false, true)) {
                // The application context is passed so the queued task does not hold the caller's
                // context.
                refreshExecutor.execute(new BootstrapTask(context.getApplicationContext(), 0));
            }
            // A copy, so callers can change the list without touching the shared snapshot.
            return new ArrayList(downloads);
        }
        // Off the main thread the index is read synchronously, giving current data.
        return loadDownloads(context);
    }

    public static DownloadManager getDownloadManager(ContextWrapper contextWrapper) {
        synchronized (lock) {
            // The check runs inside the lock, so concurrent first calls build only one manager,
            // cache and executor.
            if (downloadManager == null) {
                Context applicationContext = contextWrapper.getApplicationContext();
                StandaloneDatabaseProvider databaseHelper = new StandaloneDatabaseProvider(applicationContext);
                File file = new File(applicationContext.getFilesDir(), "ondemand-media");
                if (!file.exists()) {
                    file.mkdirs();
                }
                // Media3 allows one SimpleCache per directory at a time, so creating it only here
                // under the lock avoids a second instance on the same folder.
                cache = new SimpleCache(file, new NoOpCacheEvictor(), databaseHelper);
                HashMap hashMap = new HashMap();
                try {
                    // Extra request headers come from a JSON object stored under "headers"; if
                    // parsing fails, the map keeps only the entries added before the failure.
                    JSONObject jSONObject = new JSONObject(applicationContext.getSharedPreferences("ondemand_downloads", 0).getString("headers", "{}"));
                    Iterator<String> keys = jSONObject.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        hashMap.put(next, jSONObject.getString(next));
                    }
                } catch (Exception ignored) {
                }
                // Passed to the task factory along with the cache and headers.
                downloadExecutor = Executors.newFixedThreadPool(16, new NamedThreadFactory(6));
                downloadManager = new DownloadManager(applicationContext, new DefaultDownloadIndex(databaseHelper), new DownloadTaskFactory(cache, downloadExecutor, hashMap));
                // Downloads run only while the library's default requirements are met.
                downloadManager.setRequirements(DownloadManager.DEFAULT_REQUIREMENTS);
                // Update the manager's limits in place and notify its handler of each change
                DownloadManager downloadController = downloadManager;
                // Each setter posts the new value to the manager's handler only when it differs:
                // two parallel downloads, at least ten retries.
                downloadController.setMaxParallelDownloads(2);
                downloadController.setMinRetryCount(10);
            }
        }
        return downloadManager;
    }

    public static synchronized WritableDownloadIndex getDatabase(Context context) {
        if (database == null) {
            database = new DefaultDownloadIndex(new StandaloneDatabaseProvider(context.getApplicationContext()));
        }
        return database;
    }

    public static synchronized ArrayList loadDownloads(Context context) {
        ArrayList arrayList = new ArrayList();
        DownloadCursor cursorWrapper = null;
        try {
            try {
                // Prefers the manager's own index once it exists, and otherwise falls back to the
                // standalone index.
                DownloadIndex index = downloadManager != null ? downloadManager.getDownloadIndex() : getDatabase(context);
                // All states, no filter.
                cursorWrapper = index.getDownloads();
                // The cursor starts before the first row, so stepping one past the current
                // position visits each row; the loop stops when the move fails past the end.
                while (cursorWrapper.moveToPosition(cursorWrapper.getPosition() + 1)) {
                    Download download = cursorWrapper.getDownload();
                    arrayList.add(new MediaInfo(download));
                }
            } catch (Exception ignored) {
            }
        } finally {
            // Closed even when reading fails; any exception leaves the rows read so far, which are
            // still sorted and returned.
            if (cursorWrapper != null) {
                cursorWrapper.close();
            }
        }
        Collections.sort(arrayList, new SortComparator(4));
        return arrayList;
    }
}
