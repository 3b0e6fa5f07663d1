/*
 * Runs one of several main-thread actions, chosen by mode, with target cast to the type that mode
 * expects, so a mismatched pair fails with a ClassCastException. Mode 0 finishes the BrandArtwork
 * load, mode 6 refreshes PosterLoader views, and mode 5 wraps another runnable and posts a
 * fallback task if it throws. The other modes move focus, enter picture-in-picture, hide a cursor,
 * clear a grid flag or empty an HTTP connection pool.
 */
package tv.fenreren.android.ui;

import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.WeakHashMap;

import drataren.TaskRunner;
import tv.fenreren.android.MainActivity;

public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public DispatchRunnable(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    // Loads posters that became visible and releases those that left the screen.
    private final void refreshVisiblePosters() {
        PosterLoader imageLoader = (PosterLoader) this.target;
        // The whole pass holds the loader's monitor, so no other code locked on the loader runs
        // part-way through it.
        synchronized (imageLoader) {
            if (imageLoader.closed || imageLoader.paused || imageLoader.scrollContainerRef == null) {
                return;
            }
            // Iterating a copy of the keys keeps the loop valid even if load or removePendingView
            // changes viewUrls.
            for (ImageView imageView : new ArrayList<ImageView>(imageLoader.viewUrls.keySet())) {
                // Detached views are neither loaded nor released.
                if (!imageView.isAttachedToWindow()) {
                    continue;
                }
                String url = (String) imageLoader.viewUrls.get(imageView);
                if (imageLoader.isViewVisible(imageView)) {
                    // The view's tag is compared with the wanted URL, so a visible view whose tag
                    // already equals its URL is not loaded again.
                    if (url != null && !url.equals(imageView.getTag())) {
                        imageLoader.load(imageView, url);
                    }
                    continue;
                }
                // A view with no tag and no drawable has already been released, so it is skipped.
                if (imageView.getTag() == null && imageView.getDrawable() == null) {
                    continue;
                }
                // Clearing the tag means the view's URL no longer matches its tag, so it is loaded
                // again when it becomes visible.
                imageView.setTag(null);
                imageView.setImageDrawable(null);
                imageLoader.removePendingView(imageView);
            }
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                {
                    // Runs on the main thread, posted by StartupTask mode 0; state is null when
                    // the drawable could not be loaded.
                    Drawable.ConstantState state = (Drawable.ConstantState) this.target;
                    WeakHashMap<ImageView, Boolean> map = BrandArtwork.pendingViews;
                    synchronized (map) {
                        // The loading flag is cleared even on failure, so BrandArtwork.loadArtwork
                        // can try again.
                        BrandArtwork.artworkLoading = false;
                        BrandArtwork.cachedArtwork = state;
                        if (state != null) {
                            for (ImageView imageView : map.keySet()) {
                                // WeakHashMap keys can be dropped once their views are
                                // garbage-collected, hence the null check.
                                if (imageView != null) {
                                    imageView.setImageDrawable(state.newDrawable(imageView.getResources()));
                                }
                            }
                        }
                        // The queue is emptied on success and on failure alike; after a failure,
                        // the views queued so far keep no artwork.
                        BrandArtwork.pendingViews.clear();
                    }
                    return;
                }
            case 1:
                TrackOptionsDialog trackOptionsDialog = (TrackOptionsDialog) this.target;
                // Only when the dialog exists, focus moves onto its list and the first row is
                // selected.
                if (trackOptionsDialog.dialog != null) {
                    trackOptionsDialog.listView.requestFocus();
                    trackOptionsDialog.listView.setSelection(0);
                    return;
                }
                return;
            case 2:
                ((MainActivity) this.target).enterPlayerPictureInPicture();
                return;
            case 3:
                ((WebView) this.target).requestFocus();
                return;
            case 4:
                ((TextView) this.target).requestFocus();
                return;
            case 5:
                // A RuntimeException or LinkageError from the wrapped task does not propagate;
                // TaskRunner(20) is posted to the main handler instead.
                try {
                    ((Runnable) this.target).run();
                } catch (RuntimeException | LinkageError e) {
                    WebViewWarmup.mainHandler.post(new TaskRunner(20));
                }
                return;
            case 6:
                refreshVisiblePosters();
                return;
            case 7:
                CursorView pGuideView = (CursorView) this.target;
                // Hides the cursor; invalidate makes the view redraw without it.
                pGuideView.showCursor = false;
                pGuideView.invalidate();
                return;
            case 8:
                ((GridItemSelectedListener) this.target).grid.alignPending = false;
                return;
            default:
                // Evicts every connection held in the pool of the client's HTTP client.
                OpenSubtitlesClient client = (OpenSubtitlesClient) this.target;
                client.client.connectionPool().evictAll();
                return;
        }
    }
}
