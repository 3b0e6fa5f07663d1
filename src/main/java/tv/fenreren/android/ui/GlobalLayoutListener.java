/*
 * Asks the PosterLoader to schedule a flush after every global layout pass of the observed view
 * tree.
 */
package tv.fenreren.android.ui;

import android.view.ViewTreeObserver;

public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final PosterLoader owner;

    public GlobalLayoutListener(PosterLoader posterLoader) {
        owner = posterLoader;
    }

    @Override
    public final void onGlobalLayout() {
        owner.postFlush();
    }
}
