/*
 * Ties poster loading to window attachment. Attaching loads the URL that the loader recorded for
 * that image view, and detaching clears the view and drops its pending work.
 */
package tv.fenreren.android.ui;

import android.view.View;
import android.widget.ImageView;

public final class ImageAttachListener
        implements View.OnAttachStateChangeListener {
    public final PosterLoader loader;

    public ImageAttachListener(PosterLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        // Locking the loader makes the closed check and the load one step, so a load cannot begin
        // while another thread holding the lock closes the loader.
        synchronized (loader) {
            if (loader.closed) return;
            ImageView image = (ImageView) view;
            loader.load(image, loader.viewUrls.get(image));
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        synchronized (loader) {
            ImageView image = (ImageView) view;
            // Clearing the tag and drawable first means a detached view keeps no stale poster.
            image.setTag(null);
            image.setImageDrawable(null);
            loader.removePendingView(image);
        }
    }
}
