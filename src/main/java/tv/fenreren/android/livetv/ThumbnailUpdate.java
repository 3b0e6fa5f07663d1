/*
 * Finishes one frame-grab request for a FrameGrabber: the grabber is marked idle and its pending
 * dispatch task is removed, then the bitmap is shown or recycled.
 */
package tv.fenreren.android.livetv;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

public final class ThumbnailUpdate {
    public final FrameGrabber grabber;
    public final app.callbacks.DispatchTask dispatchTask;
    public final boolean[] completed;
    public final int requestId;
    public final Bitmap bitmap;
    public final LiveTvTask2 callback;

    public ThumbnailUpdate(FrameGrabber grabber, app.callbacks.DispatchTask dispatchTask,
                                     boolean[] completed, int requestId, Bitmap bitmap, LiveTvTask2 callback) {
        this.grabber = grabber;
        this.dispatchTask = dispatchTask;
        this.completed = completed;
        this.requestId = requestId;
        this.bitmap = bitmap;
        this.callback = callback;
    }

    public void apply(boolean success) {
        ImageView imageView = grabber.imageView;
        grabber.capturing = false;
        grabber.handler.removeCallbacks(dispatchTask);
        // completed is a one-element array shared with other holders of the request, so only the
        // first result counts; a requestId that no longer matches requestCount belongs to a
        // superseded request, and its bitmap is recycled too.
        if (completed[0] || requestId != grabber.requestCount) {
            bitmap.recycle();
            return;
        }
        completed[0] = true;
        if (success) {
            grabber.frame = bitmap;
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        } else {
            bitmap.recycle();
        }
        // Runs only for that first, current result, whether or not it succeeded.
        callback.run();
    }
}
