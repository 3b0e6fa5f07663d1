/*
 * Declares a DRM session component for a player, with methods to attach a looper and player ID,
 * prepare and release, report a format's crypto type, and preacquire or acquire sessions for a
 * format; UNSUPPORTED is media3's manager for no DRM.
 */
package device.compat;

import android.os.Looper;

import androidx.media3.common.Format;

import androidx.media3.exoplayer.analytics.PlayerId;

import androidx.media3.exoplayer.drm.DrmSession;

import androidx.media3.exoplayer.drm.DrmSessionEventListener;

import androidx.media3.exoplayer.drm.DrmSessionManager;

public interface PlayerComponent {

    DrmSessionManager UNSUPPORTED = DrmSessionManager.DRM_UNSUPPORTED;

    DrmSessionManager.DrmSessionReference preacquire(DrmSessionEventListener.EventDispatcher buildFlags, Format videoFormat);

    void prepare();

    void setPlayer(Looper looper, PlayerId listener);

    DrmSession acquire(DrmSessionEventListener.EventDispatcher buildFlags, Format videoFormat);

    int getCryptoType(Format videoFormat);

    void release();
}
