/*
 * Grabs one thumbnail of the video surface into a 640-pixel-wide bitmap, and the completion
 * callback runs even when no grab takes place. capture hands the result to a ThumbnailUpdate and
 * posts a DispatchTask 500 ms later on the handler, both tagged with a generation taken from
 * requestCount; reset bumps that counter and hides the preview.
 */
package tv.fenreren.android.livetv;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import app.callbacks.DispatchTask;

/**
 * Captures the player surface into a downscaled bitmap on demand with a
 * three-tier degrade ladder, or clears the preview image on reset.
 */
public final class FrameGrabber {
    private static final int THUMB_MAX_WIDTH = 640;

    public final ImageView imageView;
    public final Handler handler;
    public Bitmap frame;
    public boolean capturing;
    public int requestCount;

    public FrameGrabber(ImageView imageView, Handler handler) {
        this.imageView = imageView;
        this.handler = handler;
    }

    public final void capture(View surface, LiveTvTask2 onComplete) {
        // There is nothing to grab when a frame is already held, a grab is in flight, or the
        // surface has no size; the callback still runs so the caller can proceed.
        if (frame != null || capturing || surface == null || surface.getWidth() == 0 || surface.getHeight() == 0) {
            onComplete.run();
            return;
        }
        final int generation = ++requestCount;
        int targetWidth = THUMB_MAX_WIDTH;
        // Height keeps the surface aspect ratio at width 640 and is clamped to 1..640: a 1920x1080
        // surface gives 1080*640/1920 = 360.
        int targetHeight = Math.max(1, Math.min(THUMB_MAX_WIDTH, surface.getHeight() * THUMB_MAX_WIDTH / surface.getWidth()));
        capturing = true;
        final Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        // A single-element array lets the posted task and the update share one mutable flag.
        final boolean[] done = new boolean[]{false};
        final DispatchTask complete = new DispatchTask(this, done, generation, onComplete, 7);
        ThumbnailUpdate apply = new ThumbnailUpdate(this, complete, done, generation, bitmap, onComplete);
        handler.postDelayed(complete, 500L);
        try {
            if (surface instanceof TextureView) {
                Bitmap current = ((TextureView) surface).getBitmap(bitmap);
                apply.apply(current != null);
                return;
            }
            // A SurfaceView cannot be drawn into a bitmap; PixelCopy reads its content instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && surface instanceof SurfaceView) {
                PixelCopy.request((SurfaceView) surface, bitmap, new PixelCopyListener(2, apply), handler);
                return;
            }
            apply.apply(false);
        } catch (RuntimeException ignored) {
            // A runtime exception from either copy path is reported as a failed grab.
            apply.apply(false);
        }
    }

    public final void reset() {
        // Bumping the counter gives any grab started earlier an old generation.
        requestCount++;
        imageView.setImageDrawable(null);
        imageView.setVisibility(View.GONE);
        frame = null;
    }

    /** reset() under the name the live-TV screen uses for its recovery frame. */
    public final void clear() {
        reset();
    }
}
