// Stand-in for LibVLC-Android 3.x (not served; the AAR is native-only): only the members the app calls.
package org.videolan.libvlc.interfaces;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

/** The video output of a player: the view or surface it draws into. */
public interface IVLCVout {

    /** Told the video size once it is known, e.g. (1920, 1080, 1920, 1080, 1, 1). */
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth,
                int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void setVideoView(TextureView videoTextureView);

    void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder);

    void setVideoSurface(SurfaceTexture videoSurfaceTexture);

    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();

    void setWindowSize(int width, int height);
}
