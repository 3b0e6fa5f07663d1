/*
 * Tracks watch progress for one media item played in a WebView. It saves positions to a
 * WatchHistory keyed by the item and two ids, and returns a resume position only when the saved
 * entry still fits the media. It also asks registered JavaScript reply proxies to flush, and
 * flushThenRun gives them 200 ms on the main looper before running the follow-up action.
 */
package tv.fenreren.android.ui;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;

import media.MediaItem;
import app.playback.HistoryEntry;
import app.playback.WatchHistory;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class PlaybackProgressTracker {
    private static final long GUARD_MS = 3000L;
    private static final long MIN_DURATION_MS = 60000L;
    public final WebView webView;
    public final MediaItem mediaKey;
    public final int primaryId;
    public final int secondaryId;
    public final WatchHistory progressStore;
    /**
     * Reply proxies by key, in insertion order, that receive the flush message.
     */
    public final LinkedHashMap<String, JavaScriptReplyProxy> pendingCallbacks = new LinkedHashMap<>();
    public String lastMessage = "";
    public long lastSaveTime;
    public boolean suppressed;
    public boolean dirty;

    public PlaybackProgressTracker(WebView webView, MediaItem mediaKey, int primaryId, int secondaryId) {
        this.webView = webView;
        this.mediaKey = mediaKey;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        progressStore = new WatchHistory(webView.getContext());
    }

    public final void flushPending() {
        // Loops over a copy so that changes to the map while posting cannot break the loop; a
        // proxy that throws is skipped and the rest still get the message.
        for (JavaScriptReplyProxy callback : new ArrayList<>(pendingCallbacks.values())) {
            try {
                callback.postMessage("{\"flush\":true}");
            } catch (RuntimeException ignored) {
            }
        }
    }

    public final void flushThenRun(Runnable action) {
        flushPending();
        new Handler(Looper.getMainLooper()).postDelayed(action, 200L);
    }

    public final void saveProgress(long positionMs, long durationMs, boolean immediate) {
        // Set even when the save is rejected below.
        dirty = true;
        // Rejects the save when suppressed, when there is no key, for items shorter than 60 s, and
        // for positions that are negative or more than 3 s past the duration; e.g. 3,602,000 ms of
        // 3,600,000 is still saved.
        if (suppressed || mediaKey == null || durationMs < MIN_DURATION_MS
            || positionMs < 0L || positionMs > durationMs + GUARD_MS) {
            return;
        }
        progressStore.saveProgress(mediaKey, primaryId, secondaryId, positionMs, durationMs, immediate);
    }

    public final long getSavedPosition(long estimatedDuration) {
        HistoryEntry entry = mediaKey == null ? null : progressStore.find(mediaKey, primaryId, secondaryId);
        if (entry == null || !entry.isResumable()) {
            return 0L;
        }
        // Ignores an entry whose stored duration differs from the estimate by more than the larger
        // of 60 s and a tenth; e.g. for 7,200,000 ms the limit is 720,000 ms. A non-positive
        // estimate skips this check.
        if (estimatedDuration > 0L
            && Math.abs(entry.duration - estimatedDuration) > Math.max(60_000L, estimatedDuration / 10L)) {
            return 0L;
        }
        return entry.position;
    }
}
