/*
 * Loads poster images into ImageViews, downloading on a small fixed pool of worker threads and
 * caching both decoded bitmaps in memory and image files on disk. load tags a view with its URL
 * and serves it from the memory cache, or joins it to a per-URL list in pendingRequests that a
 * single PosterTask carries. The task's bitmap is posted to the main thread and set only on views
 * whose tag still equals that URL. fetchPoster tries the disk file first, then downloads through
 * its own redirect loop or through HttpDownloader. pause, resume, scroll and layout callbacks
 * replay load for every known view; after close, load and fetchPoster return early.
 */
package tv.fenreren.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import network.HttpDownloader;
import okhttp3.HttpUrl;
import tv.fenreren.android.livetv.PlaylistDomainPolicy;

public final class PosterLoader implements AutoCloseable {
    /**
     * Bounds the executor's queue; once it is full, execute throws and load undoes the request
     * instead of blocking.
     */
    private static final int QUEUE_CAPACITY = 128;
    /**
     * Caps the number of distinct URLs in flight; views may still join a URL that is already
     * listed.
     */
    private static final int MAX_PENDING_URLS = 128;
    private static final int CONNECT_TIMEOUT_MS = 7000;
    private static final int READ_TIMEOUT_MS = 10000;
    /**
     * 10 MiB cap, used both for download bodies and for files that decodeUpright will read.
     */
    private static final int MAX_RESPONSE_BYTES = 10 * 1024 * 1024;
    private static final long MAX_IDLE_DOWNLOAD_MS = 60_000L;

    private static final String CACHE_DIR_NAME = "posters";

    public final ThreadPoolExecutor executor;
    public final BitmapCache bitmapCache;
    public final Context appContext;
    /**
     * Results, flushes and all other main-thread work are posted here; pause and close remove
     * every callback and message on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because worker threads read it to stop downloads.
     */
    public volatile boolean closed;
    /**
     * Read and written only inside this loader's synchronized methods.
     */
    public boolean paused;
    /**
     * Maps a URL to the views waiting on the one task fetching it; every access, from load, tasks
     * and cleanup, is made under synchronized(pendingRequests).
     */
    public final HashMap<String, List<WeakReference<ImageView>>> pendingRequests = new HashMap<>();
    /**
     * Last URL requested for each view, weakly keyed so views can be collected; it is the list
     * that resume and flushes replay, and its key also marks that the attach listener is
     * installed.
     */
    public final WeakHashMap<ImageView, String> viewUrls = new WeakHashMap<>();

    /**
     * Heap of at most 128 MiB gives a 512-pixel edge target, otherwise 1024. The memory cache is
     * maxMemory/16 in KB, clamped to 1024..8192: 64 MiB gives 65536/16 = 4096, and 256 MiB gives
     * 16384, clamped to 8192.
     */
    public PosterLoader(Context context) {
        this(context,
                Runtime.getRuntime().maxMemory() <= 128L * 1024 * 1024 ? 512 : 1024,
                Math.max(1024, Math.min(8192, (int) (Runtime.getRuntime().maxMemory() / 1024L / 16L))),
                2,
                false);
    }

    public PosterLoader(Context context, int maxBitmapSize, int maxCacheKb, int maxConcurrentDownloads, boolean manualRedirects) {
        this(context, maxBitmapSize, maxCacheKb, maxConcurrentDownloads, manualRedirects, "vod-movie");
    }

    /**
     * The referer key is passed to HttpDownloader only on the path without manual redirects.
     */
    public PosterLoader(Context context, int maxBitmapSize, int maxCacheKb, int maxConcurrentDownloads, boolean manualRedirects, String refererKey) {
        this.manualRedirects = manualRedirects;
        this.referer = refererKey;
        this.maxBitmapSize = maxBitmapSize;
        // Core and maximum size are equal, so the pool runs exactly maxConcurrentDownloads
        // threads; AbortPolicy makes overflow throw RejectedExecutionException from execute.
        executor = new ThreadPoolExecutor(
                maxConcurrentDownloads, maxConcurrentDownloads, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(QUEUE_CAPACITY), Thread::new,
                new ThreadPoolExecutor.AbortPolicy());
        // Keeps the application context so the loader holds no reference to the passed, possibly
        // Activity-level, context.
        appContext = context.getApplicationContext();
        bitmapCache = new BitmapCache(maxCacheKb);
    }

    /**
     * True selects the HttpURLConnection path with per-hop domain checks; false uses
     * HttpDownloader.
     */
    public final boolean manualRedirects;
    public final String referer;
    public final int maxBitmapSize;

    /**
     * Guards the lazy creation of posterCacheDir; the volatile field lets later readers skip the
     * lock once it is set.
     */
    public final Object cacheDirLock = new Object();

    public volatile File posterCacheDir;

    /**
     * Returns null for a missing or oversized file, undecodable data or a failure; on
     * OutOfMemoryError it empties the memory cache and returns null.
     */
    public Bitmap decodeUpright(File file) {
        if (!file.isFile() || file.length() > MAX_RESPONSE_BYTES) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so no pixels are allocated yet.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            int width = bounds.outWidth;
            int height = bounds.outHeight;
            // Rejects non-images and edges over 32768 before any pixel allocation.
            if (width <= 0 || height <= 0 || width > 32768 || height > 32768) return null;
            // Doubles until the longest edge divided by the sample fits maxBitmapSize: 3000x2000
            // with 1024 tries 3000, then 1500, then 750, so the sample is 4.
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxBitmapSize) sample *= 2;
            bounds.inSampleSize = sample;
            bounds.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bmp == null) return null;
            int orientation = ExifInterface.ORIENTATION_UNDEFINED;
            try {
                // If the EXIF read fails, orientation stays UNDEFINED and the decoded bitmap is
                // returned as is.
                orientation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            } catch (IOException | RuntimeException ignored) { }
            Matrix m = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:         return bmp;
                case ExifInterface.ORIENTATION_ROTATE_90:      m.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180:     m.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270:     m.setRotate(-90); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:m.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:  m.setScale(1, -1); break;
                // postScale runs after the rotation, so transpose is rotate 90 then mirror and
                // transverse is rotate -90 then mirror.
                case ExifInterface.ORIENTATION_TRANSPOSE:      m.setRotate(90); m.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE:     m.setRotate(-90); m.postScale(-1, 1); break;
                default: return bmp;
            }
            try {
                // createBitmap may hand back the source itself, so the source is recycled only
                // when a new bitmap was made.
                Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                if (out != bmp) bmp.recycle();
                return out;
            } catch (OutOfMemoryError oom) {
                // Frees the source before rethrowing, so the outer handler can evict the cache
                // with less memory held.
                bmp.recycle();
                throw oom;
            }
        } catch (OutOfMemoryError oom) {
            bitmapCache.evictAll();
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    // Joins an already queued request for the same URL, or registers a new one;
    // returns null when nothing has to be scheduled.
    private ArrayList<WeakReference<ImageView>> acquireImageViews(ImageView imageView, String url) {
        ArrayList<WeakReference<ImageView>> tv;
        synchronized (pendingRequests) {
            // The cap applies only to a new URL; clearing the tag keeps any later result from
            // landing on this view.
            if (pendingRequests.size() >= MAX_PENDING_URLS && !pendingRequests.containsKey(url)) {
                imageView.setTag(null);
                return null;
            }
            List<WeakReference<ImageView>> existing = pendingRequests.get(url);
            // The reference goes into the same list the running task holds, so that task's result
            // also reaches this view.
            if (existing != null) { existing.add(new WeakReference<>(imageView)); return null; }
            tv = new ArrayList<>();
            tv.add(new WeakReference<>(imageView));
            pendingRequests.put(url, tv);
        }
        return tv;
    }

    /**
     * Must run on the main thread, because it touches views and the attach listener calls it from
     * there.
     */
    public synchronized void load(ImageView imageView, String url) {
        if (closed) return;
        // Installs the listener once per view; after close, viewUrls is empty but load returns at
        // once, so no second listener is added.
        if (!viewUrls.containsKey(imageView)) {
            imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                // A view bound before it was attached (a card built off screen) loads on attach.
                @Override public void onViewAttachedToWindow(View v) { load((ImageView) v, viewUrls.get(v)); }
                @Override public void onViewDetachedFromWindow(View v) { removePendingView((ImageView) v); }
            });
        }
        viewUrls.put(imageView, url);
        // Removes this view from earlier URLs' lists and drops lists left empty, so they stop
        // counting toward MAX_PENDING_URLS.
        removePendingView(imageView);
        // The tag is the token that results are matched against; the view shows the placeholder
        // colour until a bitmap arrives.
        imageView.setTag(url);
        imageView.setImageDrawable(null);
        imageView.setBackgroundColor(ThemeUtils.colorSurfaceHigh);
        // A null or blank URL leaves only the placeholder.
        if (url == null || url.trim().isEmpty()) return;

        // Returns with the tag still set; resume, or attaching the view, calls load again for it.
        if (paused || !imageView.isAttachedToWindow()) return;
        // Observers are added only when a scroll container is set; without one, isViewVisible
        // always returns true.
        if (scrollContainerRef != null) registerScrollObserver(imageView);
        // An off-screen view drops its tag; the next scroll or layout flush replays load from
        // viewUrls and tries again.
        if (!isViewVisible(imageView)) { imageView.setTag(null); return; }

        Bitmap cached = (Bitmap) bitmapCache.get(url);
        // A recycled bitmap cannot be drawn, so it is treated as a miss.
        if (cached != null && !cached.isRecycled()) {
            imageView.setImageBitmap(cached);
            return;
        }

        ArrayList<WeakReference<ImageView>> views = acquireImageViews(imageView, url);
        // Null means the view joined a request already in flight or the URL cap was reached.
        if (views == null) return;

        try {
            executor.execute(new PosterTask(url, views));
        } catch (RejectedExecutionException e) {
            // Removes the entry only if it is still this list, then clears matching tags so no
            // view waits on a task that never runs.
            synchronized (pendingRequests) {
                if (pendingRequests.get(url) == views) pendingRequests.remove(url);
            }
            for (WeakReference<ImageView> ref : views) {
                ImageView iv = ref.get();
                if (iv != null && url.equals(iv.getTag())) iv.setTag(null);
            }
        }
    }

    private final class PosterTask implements Runnable {
        private final String url;
        private final ArrayList<WeakReference<ImageView>> views;

        PosterTask(String url, ArrayList<WeakReference<ImageView>> views) {
            this.url = url;
            this.views = views;
        }

        /**
         * Runs on a worker thread; only the posted lambda touches views and the pending map.
         */
        @Override
        public void run() {
            Bitmap bitmap = fetchPoster(url);
            // The bitmap goes into the memory cache before the post, unless the loader has closed.
            if (bitmap != null && !closed) bitmapCache.put(url, bitmap);
            mainHandler.post(() -> {
                synchronized (pendingRequests) {
                    // The identity check keeps a newer list for the same URL, created after pause
                    // or pruning, from being removed.
                    if (pendingRequests.get(url) == views) pendingRequests.remove(url);
                }
                if (bitmap == null) return;
                for (WeakReference<ImageView> ref : views) {
                    ImageView iv = ref.get();
                    // Views rebound to another URL, or whose tag was cleared by pause or
                    // off-screen checks, are skipped.
                    if (iv != null && url.equals(iv.getTag())) iv.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Returns null at each checkpoint once closed or interrupted; shutdownNow in close interrupts
     * the workers.
     */
    public Bitmap fetchPoster(String url) {
        if (closed || Thread.currentThread().isInterrupted()) return null;

        File cacheDir = posterCacheDir;
        if (cacheDir == null) {
            synchronized (cacheDirLock) {
                if (posterCacheDir != null) {
                    cacheDir = posterCacheDir;
                } else {
                    try {
                        File dir = new File(appContext.getCacheDir(), CACHE_DIR_NAME);
                        // If the directory cannot be made, the field stays null and the next call
                        // retries.
                        if (dir.isDirectory() || dir.mkdirs()) {
                            posterCacheDir = dir;
                            cacheDir = dir;
                        }
                    } catch (RuntimeException ignored) {}
                }
            }
        }
        if (cacheDir == null || closed || Thread.currentThread().isInterrupted()) return null;

        // Cache file is named after the SHA-256 of the URL, falling back to its hash code.
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two lowercase hex digits per byte, giving a 64-character name.
                hex.append(String.format("%02x", b & 0xff));
            }
            name = hex.toString();
        } catch (Exception e) {
            name = Integer.toHexString(url.hashCode());
        }
        // The .jpg suffix is fixed; BitmapFactory detects the format from the content.
        final File cacheFile = new File(cacheDir, name + ".jpg");

        // A corrupt or oversized cache file yields null and falls through to a fresh download.
        Bitmap cached = decodeUpright(cacheFile);
        if (cached != null) return cached;

        if (manualRedirects) {
            HttpURLConnection connection = null;
            try {
                URL currentUrl = new URL(url);
                int redirects = 0;
                while (true) {
                    if (manualRedirects) {
                        HttpUrl httpUrl = HttpUrl.parse(currentUrl.toString());
                        // Every hop, including redirect targets, goes through the domain policy;
                        // any exception it throws ends the fetch with null.
                        PlaylistDomainPolicy.checkOriginAllowed(httpUrl);
                    }
                    connection = (HttpURLConnection) currentUrl.openConnection();
                    if (closed || Thread.currentThread().isInterrupted()) return null;
                    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    connection.setReadTimeout(READ_TIMEOUT_MS);
                    // Redirects are off so the loop sees each 3xx and can apply the policy and the
                    // scheme rule.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept", "image/*");
                    connection.setRequestProperty("User-Agent", "FenreRen-Android/0.11.6");
                    int status = connection.getResponseCode();
                    if (status >= 300 && status < 400) {
                        String location = connection.getHeaderField("Location");
                        // Allows five redirects, counted 0 to 4; a 3xx without Location, or a
                        // sixth redirect, returns null. Location is resolved against the current
                        // URL.
                        if (location != null && redirects < 5) {
                            URL nextUrl = new URL(currentUrl, location);
                            // never follow a redirect from https down to another scheme
                            if (currentUrl.getProtocol().equals("https") && !nextUrl.getProtocol().equals("https")) return null;
                            connection.disconnect();
                            connection = null;
                            currentUrl = nextUrl;
                            redirects++;
                            continue;
                        }
                        return null;
                    }
                    // Any status outside 2xx, including 1xx, fails.
                    if (status < 200 || status >= 300) return null;
                    break;
                }
                // The temp file sits in the cache directory, so the rename to the final name stays
                // on one filesystem.
                File tmp = File.createTempFile("poster-", ".part", cacheDir);
                try {
                    try (InputStream stream = new BufferedInputStream(connection.getInputStream());
                         FileOutputStream out = new FileOutputStream(tmp)) {
                        byte[] buffer = new byte[8192];
                        int total = 0;
                        int n;
                        while ((n = stream.read(buffer)) != -1) {
                            // Checked after each read of up to 8192 bytes; exceeding 10 MiB
                            // aborts, and finally deletes the partial file.
                            if (closed || Thread.currentThread().isInterrupted()) return null;
                            total += n;
                            if (total > MAX_RESPONSE_BYTES) return null;
                            out.write(buffer, 0, n);
                        }
                    }
                    if (closed || Thread.currentThread().isInterrupted()) return null;
                    Bitmap bitmap = decodeUpright(tmp);
                    // Only a decodable body is kept on disk; the bitmap is returned even if the
                    // rename fails.
                    if (bitmap != null) tmp.renameTo(cacheFile);
                    return bitmap;
                } catch (OutOfMemoryError oom) {
                    bitmapCache.evictAll();
                    return null;
                } catch (Exception e) {
                    return null;
                } finally {
                    tmp.delete();
                }
            } catch (OutOfMemoryError oom) {
                bitmapCache.evictAll();
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                // Disconnects whichever connection is still open, whether the fetch succeeded or
                // failed.
                if (connection != null) connection.disconnect();
            }
        }

        File tmp = null;
        try {
            // HttpDownloader receives the byte cap, a supplier reading closed, the referer key and
            // the idle limit.
            byte[] body = HttpDownloader.fetchBytes(HttpDownloader.INSTANCE, url, referer,
                    MAX_RESPONSE_BYTES, () -> closed, MAX_IDLE_DOWNLOAD_MS, false);
            if (closed || Thread.currentThread().isInterrupted()) return null;
            tmp = File.createTempFile("poster-", ".part", cacheDir);
            try (FileOutputStream fos = new FileOutputStream(tmp)) { fos.write(body); }
            // The body is renamed into place before decoding, so the decode reads the cache file
            // itself.
            if (!tmp.renameTo(cacheFile)) return null;
            return decodeUpright(cacheFile);
        } catch (OutOfMemoryError oom) {
            bitmapCache.evictAll();
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (tmp != null) tmp.delete();
        }
    }

    /**
     * Posted by postFlush and removed by detachObservers.
     */
    public final Runnable flushTask = new DispatchRunnable(6, this);
    private void flushPending() {
        if (closed) return;
        // Iterates a copy, since load writes to viewUrls.
        ArrayList<ImageView> views = new ArrayList<>(viewUrls.keySet());
        for (ImageView iv : views) {
            load(iv, viewUrls.get(iv));
        }
    }

    /**
     * One scratch rectangle reused for every visibility check.
     */
    public final Rect visibleRect = new Rect();
    /**
     * With a scroll container set, a view needs to be shown and to have a non-empty on-screen
     * rectangle.
     */
    public boolean isViewVisible(ImageView v) {
        if (scrollContainerRef == null) return true;
        if (!v.isShown() || !v.getGlobalVisibleRect(visibleRect)
                || visibleRect.width() <= 0 || visibleRect.height() <= 0) {
            return false;
        }
        return true;
    }

    public synchronized void resume() {
        if (closed || !paused) return;
        paused = false;
        // pause cleared every tag, so each known view is loaded again from its remembered URL.
        ArrayList<ImageView> views = new ArrayList<>(viewUrls.keySet());
        for (ImageView iv : views) load(iv, viewUrls.get(iv));
    }

    public void postFlush() {
        if (closed) return;
        // Removing before posting leaves at most one queued flush, so a burst of scroll and layout
        // events runs one pass.
        mainHandler.removeCallbacks(flushTask);
        mainHandler.post(flushTask);
    }

    /**
     * Only its nullness is read here: non-null turns on visibility checks and observer
     * registration.
     */
    public WeakReference<?> scrollContainerRef;
    /**
     * A root's ViewTreeObserver can be replaced, so registration repeats when the stored observer
     * differs from the current one.
     */
    public final WeakHashMap<View, WeakReference<ViewTreeObserver>> observedRoots = new WeakHashMap<>();

    public final ViewTreeObserver.OnScrollChangedListener scrollListener =
            this::postFlush;

    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            this::postFlush;

    public void registerScrollObserver(View view) {
        View root = view.getRootView();
        ViewTreeObserver vto = root.getViewTreeObserver();
        WeakReference<ViewTreeObserver> existing = observedRoots.get(root);
        if (existing != null && existing.get() == vto) return;
        observedRoots.put(root, new WeakReference<>(vto));
        vto.addOnScrollChangedListener(scrollListener);
        vto.addOnGlobalLayoutListener(layoutListener);
    }

    public void removePendingView(ImageView imageView) {
        synchronized (pendingRequests) {
            Iterator<Map.Entry<String, List<WeakReference<ImageView>>>> queued = pendingRequests.entrySet().iterator();
            while (queued.hasNext()) {
                List<WeakReference<ImageView>> views = queued.next().getValue();
                Iterator<WeakReference<ImageView>> refs = views.iterator();
                while (refs.hasNext()) {
                    ImageView v = refs.next().get();
                    // Keeps live references to other views; this view and collected references are
                    // removed.
                    if (v != null && v != imageView) continue;
                    refs.remove();
                }
                if (views.isEmpty()) queued.remove();
            }
        }
    }

    /**
     * Running tasks are not cancelled; their bitmaps still enter the memory cache, but no view
     * shows them because tags are cleared and posted deliveries are removed.
     */
    public synchronized void pause() {
        if (closed || paused) return;
        paused = true;
        ArrayList<ImageView> views = new ArrayList<>(viewUrls.keySet());
        for (ImageView iv : views) {
            iv.setTag(null);
            iv.setImageDrawable(null);
        }
        synchronized (pendingRequests) {
            pendingRequests.clear();
        }
        mainHandler.removeCallbacksAndMessages(null);
        bitmapCache.evictAll();
    }

    /**
     * Sets closed first so workers and later load calls stop; shutdownNow then interrupts running
     * downloads. The loader cannot be reopened.
     */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        detachObservers();
        mainHandler.removeCallbacksAndMessages(null);
        synchronized (pendingRequests) {
            pendingRequests.clear();
        }
        viewUrls.clear();
        bitmapCache.evictAll();
        executor.shutdownNow();
    }

    public void detachObservers() {
        for (WeakReference<ViewTreeObserver> ref : observedRoots.values()) {
            ViewTreeObserver vto = ref.get();
            // A dead observer throws on use, so only live ones are unregistered; entries are
            // cleared either way.
            if (vto != null && vto.isAlive()) {
                vto.removeOnScrollChangedListener(scrollListener);
                vto.removeOnGlobalLayoutListener(layoutListener);
            }
        }
        observedRoots.clear();
        // Nulling the container also turns off visibility checks for later load calls.
        scrollContainerRef = null;
        mainHandler.removeCallbacks(flushTask);
    }
}
