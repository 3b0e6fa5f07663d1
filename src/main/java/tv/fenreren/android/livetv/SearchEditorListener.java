/*
 * Handles any editor action from the search field by hiding the soft keyboard and moving focus to
 * the browser's country grid.
 */
package tv.fenreren.android.livetv;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public final class SearchEditorListener implements TextView.OnEditorActionListener {
    public final LiveTvBrowser browser;
    public final LiveTvActivity activity;

    public SearchEditorListener(LiveTvBrowser browser,
                                  LiveTvActivity activity) {
        this.browser = browser;
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        browser.countryGrid.requestFocus();
        // Returning true consumes the action, so the editor's default handling does not run.
        return true;
    }
}
