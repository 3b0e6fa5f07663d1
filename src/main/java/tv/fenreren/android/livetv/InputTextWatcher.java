/*
 * Dispatches text changes by ordinal: 0 mirrors typed text into a LiveTvBrowser loading label, 1
 * reruns the browser search on every change, and any other ordinal debounces LiveTvActivity's
 * filter. Only onTextChanged acts; the other callbacks do nothing.
 */
package tv.fenreren.android.livetv;

import android.text.Editable;
import android.text.TextWatcher;

// Text watcher shared by several screens; the ordinal selects the action.
public final class InputTextWatcher implements TextWatcher {
    public final int ordinal;
    public final Object obj;

    public InputTextWatcher(int i, Object obj) {
        this.ordinal = i;
        this.obj = obj;
    }

    private void onAfterEdited(Editable editable) {
    }

    private void onEditSettled(Editable editable) {
    }

    private void onEditFinished(Editable editable) {
    }

    private void onBeforeChange(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void onChangeCount(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void onChangeNotify(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        int i = this.ordinal;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int i4 = this.ordinal;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        if (this.ordinal == 0) {
            LiveTvBrowser browser = (LiveTvBrowser) this.obj;
            // The label is updated only in search mode with no country codes and non-empty text,
            // so clearing the field leaves the last text shown.
            if (browser.searchMode && browser.countryCodes.isEmpty() && charSequence.length() > 0) {
                browser.loadingLabel.setText(charSequence);
                return;
            }
            return;
        }
        if (this.ordinal == 1) {
            ((LiveTvBrowser) this.obj).runSearch();
            return;
        }
        LiveTvActivity activity = (LiveTvActivity) this.obj;
        // i2 is the count of replaced characters and i3 the count inserted; list focus is cleared
        // only for a real edit made while the search field has focus.
        if (LiveTvActivity.getSearch(activity).hasFocus() && (i2 > 0 || i3 > 0)) {
            LiveTvActivity.clearTvPendingListFocus(activity);
        }
        // Removing the pending filter task before reposting it means a burst of keystrokes runs
        // the filter once, 150 ms after the last change.
        LiveTvActivity.getMain(activity).removeCallbacks(LiveTvActivity.getFilterTask(activity));
        LiveTvActivity.getMain(activity).postDelayed(LiveTvActivity.getFilterTask(activity), 150L);
    }
}
