/*
 * Routes a focus change to a handler chosen by kind: 0 goes to the DVR player, 1 to 3 all go to
 * the same FocusStyler styling, and any other value goes to the home screen handler.
 */
package tv.fenreren.android.livetv;

import android.view.View;

import tv.fenreren.android.MainActivity;

public final class FocusChangeDispatcher implements View.OnFocusChangeListener {
    public final int kind;

    public FocusChangeDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
            case 0:
                DvrPlayerActivity.onFocusChanged(view, hasFocus);
                break;
            case 1:
                FocusStyler.applyFocus(view, hasFocus);
                break;
            case 2:
                FocusStyler.applyFocus(view, hasFocus);
                break;
            case 3:
                FocusStyler.applyFocus(view, hasFocus);
                break;
            default:
                MainActivity.onHomeFocusChanged(view, hasFocus);
                break;
        }
    }
}
