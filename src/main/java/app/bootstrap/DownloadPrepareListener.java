package app.bootstrap;

import android.os.Handler;
import android.os.Looper;

import app.control.DetailsRefreshTask;
import app.dispatch.WorkerTask;
import app.host.ActivityHolder;
import media.MediaItem;
import tv.fenreren.android.MainActivity;

/**
 * The listener MainActivity gives a download being prepared (DispatchRunnable kind 2, DownloadPrepareCallback):
 * fail(error) reports a failure, prepared(builder) hands over the prepared download for the quality choice.
 * activity is the MainActivity (typed Object), id the download key and row the row showing it. A failure
 * is shown on the main thread by WorkerTask's default kind: the pending id is dropped, the row is
 * refreshed from the stored download state and the message is toasted, e.g. fail("Could not prepare
 * download"). A prepared download goes to the main thread as a DetailsRefreshTask, which opens the
 * quality dialog for item (title, e.g. "Night Train", subtitle "" or "S1 E2") while its details
 * page is still shown.
 */
public final class DownloadPrepareListener {
    /** WorkerTask kind that reaches its default branch (the failure report). */
    public static final int FAILURE_KIND = 12;

    public final Object activity;
    public final String id;
    public final DownloadRowView row;
    /**
     * Bound to the main looper, so both reports reach the UI thread whatever thread preparation
     * calls from.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MediaItem item;
    public final String title;
    public final String subtitle;

    public DownloadPrepareListener(Object activity, String id, DownloadRowView row, MediaItem item, String title, String subtitle) {
        this.activity = activity;
        this.id = id;
        this.row = row;
        this.item = item;
        this.title = title;
        this.subtitle = subtitle;
    }

    public void fail(String error) {
        // Kind 12 selects WorkerTask's failure branch, with error as the text it shows.
        handler.post(new WorkerTask(this, id, row, error, FAILURE_KIND));
    }

    public void prepared(DownloadRequestBuilder builder) {
        // activity must be a MainActivity here, or the cast throws ClassCastException. The
        // builder's request travels with it.
        handler.post(new DetailsRefreshTask(new ActivityHolder((MainActivity) activity), builder.request, id, builder, item, 0, 0, title, subtitle, row));
    }
}
