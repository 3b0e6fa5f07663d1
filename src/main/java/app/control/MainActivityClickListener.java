/*
 * Forwards a click to MainActivity.onContentKindClick with the index and content kind fixed at
 * construction and the clicked view.
 */
package app.control;

import android.view.View;

import media.ContentKind;
import tv.fenreren.android.MainActivity;

public final class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final ContentKind category;

    public MainActivityClickListener(int index, ContentKind category, MainActivity activity) {
        this.activity = activity;
        this.index = index;
        this.category = category;
    }

    @Override
    public final void onClick(View view) {
        int index = this.index;
        ContentKind category = this.category;
        MainActivity.onContentKindClick(activity, index, category, view);
    }
}
