/*
 * Sets a view's background on focus change for three kinds of sports-screen control chosen by
 * type, while any type other than 0, 1 or 2 delegates to MainActivity.onHomeRailFocus.
 */
package app.callbacks;

import android.app.Activity;
import android.view.View;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.sports.SportsActivity;
import tv.fenreren.android.ui.ThemeUtils;

public final class FocusStateListener implements View.OnFocusChangeListener {

    public final Activity activity;
    public final int type;

    public FocusStateListener(Activity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int type = this.type;
        Activity activity = this.activity;
        switch (type) {
            case 0:
                SportsActivity sports = (SportsActivity) activity;
                // Type 0 shows an accent outline only while focused and removes the background
                // entirely when focus leaves.
                v.setBackground(
                        hasFocus
                                ? ThemeUtils.createOutlinedDrawable(0xFF263342, ThemeUtils.colorAccent, 10.0f, 2.0f, sports)
                                : null);
                break;
            case 1:
                SportsActivity sportsTab = (SportsActivity) activity;
                // Unfocused, types 1 and 2 draw the stroke in the fill color at width 0, so no
                // outline shows; focused, type 1 also changes the fill while type 2 keeps the same
                // fill.
                v.setBackground(
                        ThemeUtils.createOutlinedDrawable(
                                hasFocus ? 0xFF30412B : 0xFF1B2634,
                                hasFocus ? ThemeUtils.colorAccent : 0xFF1B2634,
                                12.0f,
                                hasFocus ? 2.0f : 0.0f,
                                sportsTab));
                break;
            case 2:
                SportsActivity sportsSearch = (SportsActivity) activity;
                v.setBackground(
                        ThemeUtils.createOutlinedDrawable(
                                0xFF1B2838,
                                hasFocus ? ThemeUtils.colorAccent : 0xFF1B2838,
                                12.0f,
                                hasFocus ? 2.0f : 0.0f,
                                sportsSearch));
                break;
            default:
                MainActivity mainActivity = (MainActivity) activity;
                MainActivity.onHomeRailFocus(mainActivity, v, hasFocus);
                break;
        }
    }
}
