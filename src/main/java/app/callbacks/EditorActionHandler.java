/*
 * Routes an editor action from a text field by type: type 0 handles the search key on the sports
 * screen, and any other type forwards to MainActivity.handleEditorAction and returns its result.
 */
package app.callbacks;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.sports.SportsActivity;

public final class EditorActionHandler implements TextView.OnEditorActionListener {

    public final int type;
    public final Activity activity;

    public EditorActionHandler(Activity activity, int actionType) {
        this.type = actionType;
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        int type = this.type;
        Activity activity = this.activity;
        switch (type) {
            case 0:
                SportsActivity sports = (SportsActivity) activity;
                // On the search key the soft keyboard is hidden and focus moves to the first child
                // of focusListView if it has any, returning true to consume the action; other
                // actions return false so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ((InputMethodManager) sports.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if (sports.focusListView.getChildCount() > 0) {
                        sports.focusListView.getChildAt(0).requestFocus();
                    }
                    return true;
                }
                return false;
            default:
                MainActivity main = (MainActivity) activity;
                return MainActivity.handleEditorAction(main, v, actionId, event);
        }
    }
}
