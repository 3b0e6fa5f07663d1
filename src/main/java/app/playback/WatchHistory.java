/*
 * Keeps watch progress for movies and episodes in a private SharedPreferences file and mirrors it
 * in static indexes shared by every instance. These are a map keyed by progress key, a
 * newest-first list, and a map from each title key to that title's newest entry. The first
 * ensureLoaded call installs empty indexes and queues finishLoad on a single-threaded executor.
 * Saves and removals made before the load finishes update memory at once, record removals in
 * pendingRemovals, and queue their disk writes behind the load. finishLoad then merges the disk
 * data beneath those changes and marks the store loaded; instance methods touch the indexes while
 * holding lock.
 */
package app.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import media.MediaItem;
import media.ContentKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Watch progress for movies and TV episodes, stored in SharedPreferences and indexed in memory. */
public final class WatchHistory {
    public final SharedPreferences prefs;
    public static HashMap<String, HistoryEntry> byProgressKey;
    public static HashMap<String, HistoryEntry> byItemKey;
    public static ArrayList<HistoryEntry> recent;
    /**
     * Set only by finishLoad; until then, removals are also recorded so the disk read cannot bring
     * them back.
     */
    public static boolean loaded;
    public static final Object lock = new Object();
    /**
     * A single worker runs tasks in submission order, so every preference write queued here runs
     * after the load queued first.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable));
    public static final HashSet<String> pendingRemovals = new HashSet<>();
    public static final HashSet<String> suppressed = new HashSet<>();
    /**
     * finishLoad posts these to the main looper and clears the list.
     */
    public static final ArrayList<Runnable> pendingCallbacks = new ArrayList<>();

    /**
     * Maximum number of results from recentByKind.
     */
    public static final int MAX_ITEMS = 4;
    private static final long MIN_DURATION_MS = 60_000L;
    private static final long MAX_DURATION_MS = 48L * 60L * 60L * 1_000L;
    private static final long MIN_RESUME_POSITION_MS = 1_000L;

    public WatchHistory(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("watch_progress_v1", Context.MODE_PRIVATE);
        ensureLoaded();
    }

    public void ensureLoaded() {
        synchronized (lock) {
            // A non-null recent doubles as the started flag, so later calls return without queuing
            // a second load.
            if (recent != null) return;
            recent = new ArrayList();
            byProgressKey = new HashMap();
            byItemKey = new HashMap();
            // The load reads through this instance's prefs; every instance opens the same
            // preference file.
            executor.execute(() -> finishLoad(this));
        }
    }

    public HistoryEntry find(MediaItem item, int season, int episode) {
        ensureLoaded(); synchronized (lock) { return (HistoryEntry) byProgressKey.get(progressKey(item, season, episode)); }
    }

    public HistoryEntry findByItem(MediaItem item) {
        ensureLoaded();
        synchronized (lock) { return (HistoryEntry) byItemKey.get(itemKey(item)); }
    }

    public ArrayList recentByKind(ContentKind kind) {
        ensureLoaded();
        ArrayList results = new ArrayList(4);
        HashSet titleIds = new HashSet();
        synchronized (lock) {
            for (HistoryEntry entry : recent) {
                MediaItem item = entry.item;
                if (item.kind != kind) continue;
                // The id is added before the resumable check, so a title whose newest entry is
                // finished is skipped entirely even if an older episode could be resumed.
                if (!titleIds.add(item.id)) continue;
                if (entry.isResumable()) results.add(entry);
                if (results.size() == MAX_ITEMS) break;
            }
        }
        return results;
    }

    public void remove(MediaItem item, int season, int episode) {
        ensureLoaded();
        String storageKey = progressKey(item, season, episode);
        synchronized (lock) {
            // Before the load completes, the key is remembered so finishLoad drops the copy it
            // reads from disk; the disk removal queued below runs only after that read.
            if (!loaded) pendingRemovals.add(storageKey);
            HistoryEntry removed = (HistoryEntry) byProgressKey.remove(storageKey);
            if (removed != null) recent.remove(removed);
            // Refreshes only this title's index entry, pointing it at its next newest entry or
            // dropping it when none remain.
            rebuildIndex(itemKey(item));
        }
        executor.execute(new SafeRunnable(() -> prefs.edit().remove(storageKey).apply(), 0));
    }

    public void saveProgress(MediaItem item, int season, int episode, long position, long duration, boolean finished) {
        // Rejects durations outside one minute to 48 hours, positions beyond duration plus 3
        // seconds, and unfinished positions under one second.
        if (item == null || item.id.isEmpty() || duration < MIN_DURATION_MS || duration > MAX_DURATION_MS
                || position < 0L || position > duration + 3_000L || (!finished && position < MIN_RESUME_POSITION_MS)) return;

        long safePosition = Math.min(position, duration);
        // Near the end, an entry counts as complete only within the last 10 s and at or past 95%.
        // For duration 100,000, position 95,000 is complete and 92,000 is not; for 3,600,000,
        // position 3,590,000 is complete.
        boolean complete = finished || (safePosition >= duration - 10_000L && safePosition >= duration * 0.95);
        HistoryEntry currentBeforeSave = find(item, season, episode);
        if (currentBeforeSave != null && currentBeforeSave.completed
                && !complete && safePosition < MIN_RESUME_POSITION_MS) return;
        try {
            JSONObject payload = new JSONObject()
                    .put("id", item.id).put("kind", item.kind.name()).put("title", item.title).put("year", item.year)
                    .put("poster", item.poster).put("playback_context", item.playbackContext())
                    .put("season", season).put("episode", episode).put("position", safePosition)
                    .put("duration", duration).put("completed", complete).put("updated", System.currentTimeMillis());
            String key = progressKey(item, season, episode);
            long updatedTime = System.currentTimeMillis();
            // The second put overwrites "updated", so the stored JSON and the in-memory entry
            // carry the same timestamp.
            String json = payload.put("updated", updatedTime).toString();
            HistoryEntry updated = new HistoryEntry(item, season, episode, safePosition, duration, complete, updatedTime);
            // insertSorted takes no lock itself, so it runs here under lock; removing the key from
            // pendingRemovals undoes a removal recorded earlier during loading.
            synchronized (lock) { pendingRemovals.remove(key); insertSorted(key, updated); }
            executor.execute(new SafeRunnable(() -> prefs.edit().putString(key, json).apply(), 0));
        } catch (JSONException exception) {
            // JSON errors reach the caller as unchecked exceptions.
            throw new IllegalArgumentException(exception);
        }
    }

    public static void finishLoad(WatchHistory store) {
        HashMap<String, HistoryEntry> loadedEntries = new HashMap<>();
        // A runtime failure while reading stops the scan but keeps whatever was already parsed;
        // the merge still runs and the store is still marked loaded.
        try {
            for (Object value : store.prefs.getAll().values()) {
                if (value instanceof String) {
                    HistoryEntry entry = parseEntry((String) value);
                    if (entry != null) loadedEntries.put(progressKey(entry.item, entry.season, entry.episode), entry);
                }
            }
        } catch (RuntimeException error) { Log.w("FenreRenHistory", "History read deferred", error); }
        ArrayList<Runnable> ready;
        synchronized (lock) {
            // First drops disk entries removed during loading and those whose title is suppressed;
            // putAll then lets entries saved during loading replace their disk versions.
            loadedEntries.entrySet().removeIf(new EntryPredicate(store));
            loadedEntries.putAll(byProgressKey);
            byProgressKey = loadedEntries;
            recent = new ArrayList<>(loadedEntries.values());
            // Newest first, the same order insertSorted keeps.
            Collections.sort(recent, (first, second) -> Long.compare(second.updatedTime, first.updatedTime));
            // Full rebuild; walking the newest-first list leaves each title mapped to its newest
            // entry.
            rebuildIndex(null);
            loaded = true;
            pendingRemovals.clear();
            suppressed.clear();
            ready = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        // Callbacks are posted to the main thread only after the lock is released.
        for (Runnable callback : ready) new Handler(Looper.getMainLooper()).post(callback);
    }

    public static void insertSorted(String key, HistoryEntry entry) {
        HistoryEntry replaced = (HistoryEntry) byProgressKey.put(key, entry);
        // The old entry for the same key leaves the list before the new position is searched.
        if (replaced != null) recent.remove(replaced);
        int low = 0, high = recent.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            // Binary search for the first entry older than the new one, so a tie lands after
            // existing equal timestamps; with times 50, 40, 40, 10, a new 40 is inserted at index
            // 3.
            if (((HistoryEntry) recent.get(middle)).updatedTime >= entry.updatedTime) low = middle + 1; else high = middle;
        }
        recent.add(low, entry);
        // The inserted entry becomes its title's index entry.
        byItemKey.put(itemKey(entry.item), entry);
    }

    public static String itemKey(MediaItem item) { return item.kind + ":" + item.id; }

    /** Same as {@link #itemKey(MediaItem)} (HistoryRemoveListener). */
    public static String keyOf(MediaItem item) { return itemKey(item); }

    /** Drops the title index entry for an item key once its entries are gone: {@link #rebuildIndex(String)}. */
    public static void removeSavedKey(String itemKey) { rebuildIndex(itemKey); }

    public static String progressKey(MediaItem item, int season, int episode) {
        // Keys take the form kind:id:season:episode; itemKey drops the last two parts, so every
        // episode of a title shares one item key.
        return item.kind + ":" + item.id + ":" + season + ":" + episode; }

    public static void rebuildIndex(String onlyKey) {
        if (byItemKey == null) byItemKey = new HashMap();
        // A null argument rebuilds the whole index, while a key refreshes only that title.
        if (onlyKey == null) byItemKey.clear(); else byItemKey.remove(onlyKey);
        for (HistoryEntry entry : recent) {
            String key = itemKey(entry.item);
            // The first match in newest-first order wins, so the index keeps each title's newest
            // entry.
            if ((onlyKey == null || onlyKey.equals(key)) && !byItemKey.containsKey(key)) byItemKey.put(key, entry);
        }
    }

    public static HistoryEntry parseEntry(String json) {
        try {
            JSONObject payload = new JSONObject(json);
            // A missing required field, an unknown kind name or malformed JSON makes the method
            // return null, which finishLoad skips; a missing year becomes 0.
            MediaItem item = new MediaItem(payload.getString("id"), ContentKind.valueOf(payload.getString("kind")),
                    payload.getString("title"), payload.optInt("year"));
            item.poster = payload.optString("poster", item.poster);
            item.readExtras(payload);
            return new HistoryEntry(item, payload.getInt("season"), payload.getInt("episode"),
                    payload.getLong("position"), payload.getLong("duration"), payload.getBoolean("completed"), payload.getLong("updated"));
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String formatTime(long milliseconds) {
        // Negative input shows as 0:00; 65,000 gives 1:05 and 3,725,000 gives 1:02:05.
        long total = Math.max(0L, milliseconds / 1000L), hours = total / 3600L, minutes = total / 60L % 60L, seconds = total % 60L;
        return hours > 0L ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
    }
}
