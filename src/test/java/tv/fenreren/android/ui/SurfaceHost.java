package tv.fenreren.android.ui;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView: Robolectric's holder has no Surface at all (getSurface() is
 * null, where a device gives one); this one hands out a valid 1280x720 Surface, as a TV's compositor would.
 */
@Implements(SurfaceView.class)
public class SurfaceHost extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    static final class Holder extends FakeSurfaceHolder {
        final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public android.graphics.Rect getSurfaceFrame() {
            return new android.graphics.Rect(0, 0, 1280, 720);
        }
    }
}
