package app.control;

import app.callbacks.SearchTextWatcher;
import media.ContentKind;
import tv.fenreren.android.MainActivity;

/**
 * Kind 1: the debounced content-kind search of the main screen's search box, posted 350 ms after
 * a keystroke; it runs only while its generation is still the current search generation, e.g.
 * typing "ma" then "mat" drops the search for "ma". The trimmed text becomes the active query and
 * the kind's browse page is reset and rendered again, now filtered by it.
 */
public final class ProxyState implements Runnable {
    public final SearchTextWatcher watcher;
    public final long generation;
    public final ContentKind kind;
    public final String text;
    public final int mode;

    public ProxyState(SearchTextWatcher watcher, long generation, ContentKind kind, String text, int mode) {
        this.watcher = watcher;
        this.generation = generation;
        this.kind = kind;
        this.text = text;
        this.mode = mode;
    }

    @Override
    public void run() {
        MainActivity activity = (MainActivity) watcher.context;
        // A later keystroke has moved the generation on, so this search is stale and does nothing.
        if (MainActivity.getSearchGeneration(activity).get() != generation) return;
        // Only mode 1 applies, and only while the same kind is still on screen.
        if (mode != 1 || MainActivity.queryVisibleContentKind(activity) != kind) return;
        // Null text becomes an empty query, which clears the filter.
        MainActivity.setActiveSearchQuery(activity, text == null ? "" : text.trim());
        // The page is reset before rendering so the filtered result starts fresh.
        MainActivity.forwardResetContent(activity, kind);
        MainActivity.forwardRenderBrowse(activity, kind);
    }
}
