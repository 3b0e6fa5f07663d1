/*
 * Asks the PosterLoader to schedule a flush whenever the observed view tree scrolls.
 */
package tv.fenreren.android.ui;

import android.view.ViewTreeObserver;

public final class ScrollChangeListener
        implements ViewTreeObserver.OnScrollChangedListener {
    public final PosterLoader owner;

    public ScrollChangeListener(PosterLoader posterLoader) {
        this.owner = posterLoader;
    }

    @Override
    public final void onScrollChanged() {
        owner.postFlush();
    }
}
