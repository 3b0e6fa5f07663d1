/*
 * Caches one shared drawable state for the brand mark and gives it to image views, loading it at
 * most once at a time on a daemon thread. applyTo sets the cached drawable at once, or queues the
 * view in pendingViews and starts loadArtwork. The load runs StartupTask mode 0, which posts
 * DispatchRunnable mode 0 to the main thread; that stores the state, fills every queued view and
 * empties the queue. All three static fields are read and written under the pendingViews lock.
 */
package tv.fenreren.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.WeakHashMap;

public abstract class BrandArtwork {
    public static Drawable.ConstantState cachedArtwork;
    public static boolean artworkLoading;
    public static final WeakHashMap<ImageView, Boolean> pendingViews = new WeakHashMap<>();

    // Shows the artwork right away if it is cached, otherwise queues the view until it has loaded.
    public static void applyTo(ImageView view) {
        WeakHashMap<ImageView, Boolean> map = pendingViews;
        synchronized (map) {
            Drawable.ConstantState state = cachedArtwork;
            if (state != null) {
                view.setImageDrawable(state.newDrawable(view.getResources()));
                return;
            }
            map.put(view, Boolean.TRUE);
        }
        // Called after the lock is released, because loadArtwork takes the same lock itself.
        loadArtwork(view.getContext());
    }

    public static void loadArtwork(Context context) {
        synchronized (pendingViews) {
            // A failed load leaves both cachedArtwork null and artworkLoading false, so a later
            // call starts a new attempt.
            if (cachedArtwork != null || artworkLoading) {
                return;
            }
            artworkLoading = true;
        }
        Context applicationContext = context.getApplicationContext();
        Thread thread = new Thread(new StartupTask(applicationContext, 0), "Lumen brand artwork");
        thread.setDaemon(true);
        thread.start();
    }
}
