/*
 * Restyles on focus change: type 0 redraws the outline of a captured panel rather than the focused
 * view itself, and any other type rebuilds the focused card's background from a captured JSON
 * event.
 */
package app.callbacks;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;

import tv.fenreren.android.sports.SportsActivity;
import tv.fenreren.android.ui.ThemeUtils;

public final class FocusBackgroundListener implements View.OnFocusChangeListener {

    public final int type;
    public final SportsActivity activity;
    public final Object target;

    public FocusBackgroundListener(SportsActivity activity, Object target, int type) {
        this.type = type;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int type = this.type;
        Object ctx = target;
        SportsActivity activity = this.activity;
        switch (type) {
            case 0:
                LinearLayout panel = (LinearLayout) ctx;
                // Focus switches the stroke to the accent color and widens it from 1 to 2; the
                // fill color stays the same in both states.
                panel.setBackground(
                        ThemeUtils.createOutlinedDrawable(
                                0xFF17212E,
                                hasFocus ? ThemeUtils.colorAccent : 0xFF263342,
                                14.0f,
                                hasFocus ? 2.0f : 1.0f,
                                activity));
                break;
            default:
                JSONObject event = (JSONObject) ctx;
                v.setBackground(activity.createCardBackground(event, hasFocus));
                // On gaining focus the parent is told that v is now its focused child, passing v
                // as both child and focused view, so the container can respond to it.
                if (hasFocus) {
                    v.getParent().requestChildFocus(v, v);
                }
                break;
        }
    }
}
