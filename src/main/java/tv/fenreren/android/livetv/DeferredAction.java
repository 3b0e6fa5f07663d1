/*
 * Runnable that carries a receiver, a code, a payload and a flag to a later run, where the kind
 * picks the action: kind 0 hands a result list to LiveTvActivity, and any other kind reports a
 * load failure on a VodPlayerPane.
 */
package tv.fenreren.android.livetv;

import android.view.KeyEvent;

import java.util.List;

import app.bootstrap.RateLimitException;
import tv.fenreren.android.ui.VodPlayerPane;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final KeyEvent.Callback receiver;
    public final int code;
    public final Object payload;
    public final boolean flag;

    /**
     * The kind is the last constructor argument, not the first: i is stored as code and i2 as
     * kind.
     */
    public DeferredAction(KeyEvent.Callback callback, int i, Object obj, boolean z, int i2) {
        this.kind = i2;
        this.receiver = callback;
        this.code = i;
        this.payload = obj;
        this.flag = z;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LiveTvActivity activity = (LiveTvActivity) this.receiver;
                List list = (List) payload;
                boolean z = this.flag;
                LiveTvActivity.renderBrowserResults(activity, code, list, z);
                return;
            default:
                VodPlayerPane pane = (VodPlayerPane) receiver;
                Exception error = (Exception) this.payload;
                // Here code is the load generation the failure belongs to, so the error is dropped
                // if the pane is closed, is no longer loading, or has started a newer load.
                if (!pane.closed && code == pane.loadGeneration && pane.loading) {
                    if (error instanceof RateLimitException) {
                        pane.sourceLoader.retryLater(((RateLimitException) error).retryAfter);
                    } else {
                        pane.showError(flag
                                ? "This audio version or episode is unavailable. Go back to choose another audio language or source."
                                : "Playback is temporarily unavailable. Please try again or choose another source.");
                    }
                }
        }
    }
}
