package tv.fenreren.android.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * The poster grid's selection listener; a selection scroll marks grid.alignPending until
 * ui.DispatchRunnable kind 8 clears it after the scroll.
 */
public final class GridItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final PosterGridView grid;

    public GridItemSelectedListener(PosterGridView grid) {
        this.grid = grid;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        throw new UnsupportedOperationException("not yet: MainActivity: home, catalogue, details, search, watch history, language");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
