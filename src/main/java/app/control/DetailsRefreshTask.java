/*
 * Resumes a deferred download request and continues only if the user still sees the same item on
 * the details page. It compares the request's title id, type, audio language, provider and mode
 * with the currently selected media. On any mismatch, a finishing or destroyed activity, or a
 * different page, it removes the key from the preparing-download set and closes the callback so
 * the pending request is released.
 */
package app.control;

import app.bootstrap.DownloadRequest;
import app.bootstrap.DownloadRequestBuilder;
import app.bootstrap.DownloadRowView;
import app.host.ActivityHolder;
import media.ContentKind;
import media.MediaItem;
import tv.fenreren.android.MainActivity;

public final class DetailsRefreshTask implements Runnable {
    public final ActivityHolder holder;
    public final DownloadRequest expected;
    public final String key;
    public final DownloadRequestBuilder callback;
    public final MediaItem item;
    public final int mode;
    public final int flags;
    public final String title;
    public final String subtitle;
    public final app.bootstrap.DownloadRowView listener;

    public DetailsRefreshTask(
            ActivityHolder holder,
            DownloadRequest expected,
            String key,
            DownloadRequestBuilder callback,
            MediaItem item,
            int mode,
            int flags,
            String title,
            String subtitle,
            app.bootstrap.DownloadRowView listener) {
        this.holder = holder;
        this.expected = expected;
        this.key = key;
        this.callback = callback;
        this.item = item;
        this.mode = mode;
        this.flags = flags;
        this.title = title;
        this.subtitle = subtitle;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // The holder's activity is cast to MainActivity, so it must be one.
        MainActivity activity = (MainActivity) holder.activity;
        boolean valid = !activity.isFinishing()
                && !activity.isDestroyed()
                && MainActivity.getCurrentPage(activity) == Screen.DETAILS;
        if (valid) {
            // Only continue if the details page still shows the same title and source
            MediaItem selected = MainActivity.getSelectedMedia(activity);
            // Example: expected.type "movie" matches only a selection of kind MOVIE, and every
            // other kind maps to "tv". equals is called on the expected fields, so those must be
            // non-null.
            valid = DownloadRequest.isValid(selected)
                    && expected.titleId.equals(selected.id)
                    && expected.type.equals(selected.kind == ContentKind.MOVIE ? "movie" : "tv")
                    && expected.audioLanguage.equals(selected.audioLanguage)
                    && expected.provider.equals(selected.provider)
                    && expected.mode.equals(selected.mode);
        }
        // On success the key stays in the preparing set and the callback is passed on unclosed, so
        // whatever receives it takes over both.
        if (valid) {
            MainActivity.forwardDownloadQualityDialog(activity, callback, item, mode, flags,
                    title, subtitle, key, listener);
        } else {
            MainActivity.getPreparingDownloadIds(activity).remove(key);
            callback.close();
        }
    }
}
