/*
 * Gives a view an outlined background with a fixed fill color; on focus the outline takes the
 * accent color at width 3, and otherwise the given stroke color at width 1.
 */
package app.callbacks;

import android.view.View;

import tv.fenreren.android.sports.SportsActivity;
import tv.fenreren.android.ui.ThemeUtils;

public final class FocusHighlightListener implements View.OnFocusChangeListener {

    public final int fillColor;
    public final int strokeColor;
    public final SportsActivity activity;

    public FocusHighlightListener(SportsActivity activity, int fillColor, int strokeColor) {
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        SportsActivity activity = this.activity;
        v.setBackground(
                ThemeUtils.createOutlinedDrawable(
                        fillColor,
                        hasFocus ? ThemeUtils.colorAccent : strokeColor,
                        14.0f,
                        hasFocus ? 3.0f : 1.0f,
                        activity));
    }
}
