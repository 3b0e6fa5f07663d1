package tv.fenreren.android.ui;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * The catalogue's poster grid. adapter is the cell adapter it shows, columnSize the cell height in
 * px (e.g. 320), alignPending is true while a selection scroll is still to be aligned.
 */
public final class PosterGridView extends GridView {
    public BaseAdapter adapter;
    public int columnSize;
    public boolean alignPending;
    /** Asks the catalogue for the next page (set by the page that fills the grid); null when none. */
    public Runnable loadMore;
    /** The item count at the last request, so one page is asked for once, e.g. 50. */
    public int requestedAtCount = -1;
    /** The position GridItemSelectedListener last saw selected, e.g. 45; -1 before any. */
    public int lastSelected = -1;

    public PosterGridView(Context context) {
        super(context);
    }

    /**
     * Asks the catalogue for the next page once the selection (or the last visible cell) is within
     * two rows of the end, e.g. cell 45 of 50 with 4 columns; once per item count.
     */
    public void checkLoadMore() {
        // With no adapter the count is 0, which never triggers a request.
        int count = adapter == null ? 0 : adapter.getCount();
        // A new page raises the count and re-arms the check. A page that adds nothing leaves the
        // count equal to requestedAtCount and blocks further requests.
        if (loadMore == null || count == 0 || count == requestedAtCount) return;
        // The furthest of the current selection, the last seen selection and the last visible cell
        // counts; each is -1 when unknown.
        int reached = Math.max(Math.max(getSelectedItemPosition(), lastSelected), getLastVisiblePosition());
        // getNumColumns can be below 1 before layout, so at least one column is assumed.
        int columns = Math.max(1, getNumColumns());
        // With 50 items and 4 columns, positions 42 and up trigger a request.
        if (reached < count - 2 * columns) return;
        // The count is recorded before loadMore runs, so a re-entrant call from it does not ask
        // again.
        requestedAtCount = count;
        loadMore.run();
    }
}
