/*
 * Forwards a data change from the observed source to the grid's own adapter, then posts
 * DeferredUpdate mode 1 to the grid's message queue so it runs after the current pass.
 */
package tv.fenreren.android.ui;

import android.database.DataSetObserver;

public final class GridDataObserver extends DataSetObserver {
    public final PosterGridView grid;

    public GridDataObserver(PosterGridView posterGridView) {
        this.grid = posterGridView;
    }

    @Override
    public final void onChanged() {
        PosterGridView gv = this.grid;
        gv.adapter.notifyDataSetChanged();
        gv.post(new DeferredUpdate(gv, 1));
    }
}
