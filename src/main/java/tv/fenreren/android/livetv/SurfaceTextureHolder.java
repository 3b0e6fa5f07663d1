/*
 * Mutable holder that pairs a SurfaceTexture with timestamp, duration and update-flag fields.
 * release drops the texture reference and zeroes the other fields, but does not call release on
 * the texture itself.
 */
package tv.fenreren.android.livetv;

import android.graphics.SurfaceTexture;

public final class SurfaceTextureHolder {
    public SurfaceTexture surfaceTexture;
    public long durationNanos;
    public long timestampNanos;
    public boolean updated;

    public SurfaceTextureHolder() {
    }

    public final void release() {
        surfaceTexture = null;
        durationNanos = 0;
        timestampNanos = 0;
        updated = false;
    }
}
