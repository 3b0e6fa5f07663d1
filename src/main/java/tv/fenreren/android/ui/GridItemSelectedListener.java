package tv.fenreren.android.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * The poster grid's selection listener; a selection scroll marks grid.alignPending until
 * ui.DispatchRunnable kind 8 clears it after the scroll, and nearing the end asks for the next page.
 */
public final class GridItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final PosterGridView grid;

    public GridItemSelectedListener(PosterGridView grid) {
        this.grid = grid;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A negative position means no real selection and is ignored.
        if (position < 0) return;
        grid.lastSelected = position;
        grid.alignPending = true;
        grid.smoothScrollToPosition(position);
        // Posted so kind 8 runs after this call, once the smooth scroll has begun.
        grid.post(new DispatchRunnable(8, this));
        grid.checkLoadMore();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
