/*
 * Invalidates the pane's remote cursor on each focus change of the watched view, so the cursor is
 * drawn again.
 */
package tv.fenreren.android.ui;

import android.view.View;

public final class FocusRedrawListener implements View.OnFocusChangeListener {
    public final VodPlayerPane owner;

    public FocusRedrawListener(VodPlayerPane owner) {
        this.owner = owner;
    }

    @Override
    public final void onFocusChange(View v, boolean h) {
        owner.remoteCursor.invalidate();
    }
}
