package app.bootstrap;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;

import app.catalog.SortComparator;
import app.dispatch.NamedThreadFactory;
import app.network.CursorWrapper;
import app.offline.DownloadTaskFactory;

import b1.t1_2;

import c0.l0_2;
import c0.s_2;

import f0.e0_2;

import j0.t_2;
import j0.w;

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

import z0.z_2;

public abstract class MediaDownloads {

    public static volatile z0.i_2 downloadManager;
    public static w cache;
    public static ExecutorService downloadExecutor;

    public static z0.a_2 database;

    public static final Object lock = new Object();

    public static final ThreadPoolExecutor threadPool;

    public static volatile List downloads;

    public static final AtomicBoolean refreshScheduled;

    public static volatile long lastRefreshTime;

    public static final ExecutorService refreshExecutor;

    static {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue(8), new NamedThreadFactory(4));
        threadPool = threadPoolExecutor;
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        downloads = Collections.EMPTY_LIST;
        refreshScheduled = new AtomicBoolean();
        lastRefreshTime = -1000L;
        refreshExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(5));
    }

    /**
     * Builds one quality option per distinct positive video height, listed from tallest to
     * shortest. For each height the track with the highest bitrate wins. With a bitrate of 4500000
     * the label reads "1080p · 4.5 Mbps", and a height of 2160 or more gets a "4K · " prefix. Each
     * option keeps the indices of its period, group and track.
     */
    public static ArrayList buildQualityOptions(Context context, z0.e_2 playback) {
        // The reverse-order comparator puts the highest resolution first in the returned list.
        TreeMap treeMap = new TreeMap(Collections.reverseOrder());
        for (int i = 0; i < playback.c(); i++) {
            playback.b();
            t1_2 periodGroup = playback.m[i];
            for (int i2 = 0; i2 < periodGroup.a; i2++) {
                c0.t1_2 trackGroup = periodGroup.a(i2);
                for (int i3 = 0; i3 < trackGroup.a; i3++) {
                    s_2 format = trackGroup.d[i3];
                    int height = format.v;
                    int bitrate = format.j;
                    if (height > 0) {
                        QualityOption qualityOption = (QualityOption) treeMap.get(height);
                        // A track with the same height replaces the stored one only when its
                        // bitrate is strictly higher, so ties keep the first one found.
                        if (qualityOption == null || bitrate > qualityOption.bitrate) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(height >= 2160 ? "4K · " : "");
                            sb.append(height);
                            sb.append("p");
                            sb.append(bitrate > 0 ? " · ".concat(String.format(Locale.ROOT, "%.1f Mbps", Double.valueOf(bitrate / 1000000.0d))) : "");
                            treeMap.put(height, new QualityOption(sb.toString(), height, i, i2, i3, format.j));
                        }
                    }
                }
            }
        }
        ArrayList arrayList = new ArrayList(treeMap.values());
        if (arrayList.isEmpty()) {
            // No track with a known height: offer the best video track, or a generic entry
            QualityOption fallback = null;
            for (int i = 0; i < playback.c(); i++) {
                playback.b();
                t1_2 periodGroup = playback.m[i];
                for (int i2 = 0; i2 < periodGroup.a; i2++) {
                    c0.t1_2 trackGroup = periodGroup.a(i2);
                    for (int i3 = 0; i3 < trackGroup.a; i3++) {
                        s_2 format = trackGroup.d[i3];
                        String mimeType = format.n;
                        int bitrate = format.j;
                        if (mimeType != null && l0_2.o(mimeType) && (fallback == null || bitrate > fallback.bitrate)) {
                            fallback = new QualityOption("Original quality" + (bitrate > 0 ? " · ".concat(String.format(Locale.ROOT, "%.1f Mbps", Double.valueOf(bitrate / 1000000.0d))) : ""), 0, i, i2, i3, format.j);
                        }
                    }
                }
            }
            // Index -1 values mark an entry that points at no track. The result is therefore never
            // empty.
            arrayList.add(fallback != null ? fallback : new QualityOption(context.getString(R.string.l10n_original_quality), 0, -1, -1, -1, -1));
        }
        return arrayList;
    }

    // True when no usable language is listed, or one of them matches the given language
    public static boolean matchesLanguage(String language, ArrayList languages) {
        if (language == null || language.isEmpty()) {
            return true;
        }
        String normalized = e0_2.V(language);
        boolean hasKnownLanguage = false;
        Iterator it = languages.iterator();
        while (it.hasNext()) {
            String candidate = e0_2.V((String) it.next());
            if (candidate != null && !candidate.isEmpty() && !candidate.equals("und")) {
                Locale forLanguageTag = Locale.forLanguageTag(normalized);
                Locale forLanguageTag2 = Locale.forLanguageTag(candidate);
                if (forLanguageTag.getLanguage().equals(forLanguageTag2.getLanguage())
                        && (forLanguageTag.getCountry().isEmpty() || forLanguageTag2.getCountry().isEmpty()
                        || forLanguageTag.getCountry().equals(forLanguageTag2.getCountry()))) {
                    return true;
                }
                hasKnownLanguage = true;
            }
        }
        // Reaching here means every usable candidate differed, unless none were usable.
        return !hasKnownLanguage;
    }

    public static z0.b_2 findDownload(Context context, String str) {
        Iterator it = getDownloads(context).iterator();
        while (it.hasNext()) {
            MediaInfo mediaInfo = (MediaInfo) it.next();
            if (mediaInfo.source.a.u.equals(str)) {
                return mediaInfo.source;
            }
        }
        return null;
    }

    /**
     * On the main thread this never touches the database. It returns a copy of the cached list and
     * schedules at most one background refresh, at least 500 ms after the last one. The
     * compareAndSet keeps concurrent callers from queueing duplicate refreshes. Other threads read
     * the database synchronously.
     */
    public static ArrayList getDownloads(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (SystemClock.elapsedRealtime() - lastRefreshTime >= 500 && refreshScheduled.compareAndSet(false, true)) {
                refreshExecutor.execute(new BootstrapTask(context.getApplicationContext(), 0));
            }
            return new ArrayList(downloads);
        }
        return loadDownloads(context);
    }

    /**
     * Lazily creates the shared manager under the lock, so only one cache and one executor are
     * ever built. Later calls return the same instance whatever context they pass.
     */
    public static z0.i_2 getDownloadManager(ContextWrapper contextWrapper) {
        synchronized (lock) {
            if (downloadManager == null) {
                Context applicationContext = contextWrapper.getApplicationContext();
                h0.a_2 databaseHelper = new h0.a_2(applicationContext);
                File file = new File(applicationContext.getFilesDir(), "ondemand-media");
                if (!file.exists()) {
                    file.mkdirs();
                }
                cache = new w(file, new t_2(), databaseHelper);
                HashMap hashMap = new HashMap();
                // Malformed stored headers are ignored, and the manager starts with whatever keys
                // were read before the failure.
                try {
                    JSONObject jSONObject = new JSONObject(applicationContext.getSharedPreferences("ondemand_downloads", 0).getString("headers", "{}"));
                    Iterator<String> keys = jSONObject.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        hashMap.put(next, jSONObject.getString(next));
                    }
                } catch (Exception ignored) {
                }
                downloadExecutor = Executors.newFixedThreadPool(16, new NamedThreadFactory(6));
                downloadManager = new z0.i_2(applicationContext, new z0.a_2(databaseHelper), new DownloadTaskFactory(cache, downloadExecutor, hashMap));
                downloadManager.d(z0.i_2.p);
                // Update the manager's limits in place and notify its handler of each change
                z0.i_2 downloadController = downloadManager;
                // Each value change bumps the counter and posts a message with the new value, and
                // only when the value actually differs.
                if (downloadController.j != 2) {
                    downloadController.j = 2;
                    downloadController.f++;
                    downloadController.c.obtainMessage(5, 2, 0).sendToTarget();
                }
                if (downloadController.k != 10) {
                    downloadController.k = 10;
                    downloadController.f++;
                    downloadController.c.obtainMessage(6, 10, 0).sendToTarget();
                }
            }
        }
        return downloadManager;
    }

    /**
     * The synchronized method creates a single instance. The application context keeps the helper
     * from holding onto an activity.
     */
    public static synchronized z_2 getDatabase(Context context) {
        if (database == null) {
            database = new z0.a_2(new h0.a_2(context.getApplicationContext()));
        }
        return database;
    }

    /**
     * Returns the downloads sorted. Any database failure yields the rows read so far, possibly
     * none. It reuses the manager's index once that exists, so both use the same store. The cursor
     * is always closed.
     */
    public static synchronized ArrayList loadDownloads(Context context) {
        ArrayList arrayList = new ArrayList();
        CursorWrapper cursorWrapper = null;
        try {
            try {
                z_2 index = downloadManager != null ? downloadManager.b : getDatabase(context);
                z0.a_2 store = (z0.a_2) index;
                store.b();
                cursorWrapper = new CursorWrapper(store.c(z0.a_2.g(new int[0]), null));
                // Advancing one position at a time starts from position -1, before the first row.
                while (((Cursor) cursorWrapper.value).moveToPosition(((Cursor) cursorWrapper.value).getPosition() + 1)) {
                    z0.b_2 download = z0.a_2.e((Cursor) cursorWrapper.value);
                    arrayList.add(new MediaInfo(download));
                }
            } catch (Exception ignored) {
            }
        } finally {
            if (cursorWrapper != null) {
                cursorWrapper.close();
            }
        }
        Collections.sort(arrayList, new SortComparator(4));
        return arrayList;
    }
}
