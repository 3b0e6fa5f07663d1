package tv.fenreren.android.livetv;

import android.view.View;

/**
 * The recordings screen's focus style (kind 1 navigation buttons, kind 3 schedule-dialog rows):
 * the shared live-TV style of FocusHelper, 106 % and opaque when focused.
 */
public final class FocusHighlight implements View.OnFocusChangeListener {
    public final int kind;

    public FocusHighlight(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        // kind is not read, so every kind gets the same scale and opacity.
        FocusHelper.applyFocus(view, focused);
    }
}
