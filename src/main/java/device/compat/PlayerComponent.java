package device.compat;

import android.os.Looper;

import fallback.UnsupportedHandler;

import focus.FocusHighlightListener;

import format.VideoFormat;

import media.BuildFlags;

import recording.Recording;

/**
 * A playback component's lifecycle: prepare, setPlayer, preacquire or acquire per format, then
 * release.
 */
public interface PlayerComponent {

    /**
     * Shared instance returned when no real component is available.
     */
    UnsupportedHandler UNSUPPORTED = new UnsupportedHandler();

    Recording preacquire(BuildFlags buildFlags, VideoFormat videoFormat);

    void prepare();

    void setPlayer(Looper looper, FocusHighlightListener listener);

    SessionReference acquire(BuildFlags buildFlags, VideoFormat videoFormat);

    int getCryptoType(VideoFormat videoFormat);

    void release();
}
