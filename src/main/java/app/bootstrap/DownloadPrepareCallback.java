package app.bootstrap;

import android.content.Context;

import androidx.media3.exoplayer.offline.DownloadHelper;

import java.io.IOException;

import app.proxy.DownloadRoute;

/**
 * The prepare callback of a download (DispatchRunnable kind 2, kind 1 here). When the helper has
 * prepared, the quality options are read from it and the prepared download (helper, options,
 * request, resolved sources, route) is handed to the listener's prepared(); the builder then owns the
 * helper and the route. On a prepare error the helper is released, the route closed, and the
 * listener's fail() gets the message, e.g. "Could not prepare download" when the error has none.
 */
public final class DownloadPrepareCallback implements DownloadHelper.Callback {
    public final ResolvedDownload resolved;
    public final Context context;
    public final DownloadPrepareListener listener;
    public final DownloadRequest request;
    public final DownloadRoute route;
    public final int kind;

    public DownloadPrepareCallback(ResolvedDownload resolved, Context context, DownloadPrepareListener listener, DownloadRequest request, DownloadRoute route, int kind) {
        this.resolved = resolved;
        this.context = context;
        this.listener = listener;
        this.request = request;
        this.route = route;
        this.kind = kind;
    }

    @Override
    public void onPrepared(DownloadHelper helper, boolean tracksInfoAvailable) {
        DownloadRequestBuilder builder;
        // A failure while reading the quality options takes the error path, so the helper is still
        // released and the route closed.
        try {
            builder = new DownloadRequestBuilder(helper, MediaDownloads.buildQualityOptions(context, helper), request, resolved);
        } catch (RuntimeException e) {
            onPrepareError(helper, new IOException(e));
            return;
        }
        // The route is handed over only on success. From here the builder owns it, not this
        // callback.
        builder.route = route;
        listener.prepared(builder);
    }

    @Override
    public void onPrepareError(DownloadHelper helper, IOException e) {
        try {
            // The finally block closes the route even when release() throws.
            helper.release();
        } finally {
            if (route != null) {
                route.close();
            }
        }
        // The message can be null, e.g. an IOException with no text, and the fixed wording is used
        // then.
        listener.fail(e.getMessage() == null ? "Could not prepare download" : e.getMessage());
    }
}
