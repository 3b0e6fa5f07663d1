package graphics;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import tv.fenreren.android.livetv.BitmapDispatch;

/**
 * Copies the current frame of a video TextureView into a bitmap (API 26 PixelCopy), scaled to the
 * bitmap's size, and reports success or failure to the dispatch on the handler's thread. A view
 * without a surface throws IllegalStateException; PixelCopy rejects an invalid surface with
 * IllegalArgumentException.
 */
public final class BitmapIconFactory {
    private BitmapIconFactory() {}

    public static void copy(View textureView, Bitmap bitmap, BitmapDispatch dispatch, Handler handler) {
        SurfaceTexture texture = ((TextureView) textureView).getSurfaceTexture();
        if (texture == null) throw new IllegalStateException("No video surface");
        Surface surface = new Surface(texture);
        try {
            PixelCopy.request(surface, bitmap, result -> {
                surface.release();
                dispatch.dispatch(result == PixelCopy.SUCCESS);
            }, handler);
        } catch (RuntimeException error) {
            surface.release();
            throw error;
        }
    }
}
