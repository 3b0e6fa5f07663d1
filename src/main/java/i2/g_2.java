package i2;

import android.os.Handler;
import android.os.Looper;

import app.bootstrap.DownloadRequestBuilder;
import app.bootstrap.DownloadRowView;
import app.control.DetailsRefreshTask;
import app.dispatch.WorkerTask;
import app.host.ActivityHolder;
import media.MediaItem;
import tv.fenreren.android.MainActivity;

/**
 * The listener MainActivity gives a download being prepared (DispatchRunnable kind 2, a3.b_2):
 * a(error) reports a failure, b(builder) hands over the prepared download for the quality choice.
 * i is the MainActivity (typed Object), id the download key and row the row showing it. A failure
 * is shown on the main thread by WorkerTask's default kind: the pending id is dropped, the row is
 * refreshed from the stored download state and the message is toasted, e.g. a("Could not prepare
 * download"). A prepared download goes to the main thread as a DetailsRefreshTask, which opens the
 * quality dialog for item (title, e.g. "Night Train", subtitle "" or "S1 E2") while its details
 * page is still shown.
 */
public final class g_2 {
    /** WorkerTask kind that reaches its default branch (the failure report). */
    public static final int FAILURE_KIND = 12;

    public final Object i;
    public final String id;
    public final DownloadRowView row;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MediaItem item;
    public final String title;
    public final String subtitle;

    public g_2(Object activity, String id, DownloadRowView row, MediaItem item, String title, String subtitle) {
        this.i = activity;
        this.id = id;
        this.row = row;
        this.item = item;
        this.title = title;
        this.subtitle = subtitle;
    }

    public void a(String error) {
        handler.post(new WorkerTask(this, id, row, error, FAILURE_KIND));
    }

    public void b(DownloadRequestBuilder builder) {
        handler.post(new DetailsRefreshTask(new ActivityHolder((MainActivity) i), builder.request, id, builder, item, 0, 0, title, subtitle, row));
    }
}
