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

    public PosterGridView(Context context) {
        super(context);
    }

    /** Asks the catalogue for the next page once the selection nears the end of the grid. */
    public void checkLoadMore() {
        throw new UnsupportedOperationException("not yet: MainActivity: home, catalogue, details, search, watch history, language");
    }
}
