/*
 * Rebuilds the rounded, outlined background each time the view's focus changes. Selected items
 * keep their own fill and an accent border. Focus also draws the accent border and makes it
 * thicker, 3 dp instead of 1 dp.
 */
package app.callbacks;

import android.view.View;

import tv.fenreren.android.sports.SportsActivity;
import tv.fenreren.android.ui.ThemeUtils;

// Redraws the outlined background when focus changes
public final class FocusHighlightListener2 implements View.OnFocusChangeListener {
    public final SportsActivity activity;
    public final boolean selected;

    public FocusHighlightListener2(SportsActivity sportsActivity, boolean selected) {
        super();
        this.activity = sportsActivity;
        this.selected = selected;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        int i = SportsActivity.DEFAULT_MODE;
        SportsActivity sportsActivity = this.activity;
        view.setBackground(ThemeUtils.createOutlinedDrawable(this.selected ? -13680090 : -15261394, hasFocus || this.selected ? ThemeUtils.colorAccent : -14273726, 12.0f, hasFocus ? 3.0f : 1.0f, sportsActivity));
    }
}
