// Stand-in for LibVLC-Android 3.x (not served; the AAR is native-only): only the members the app calls.
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.IVLCObject;

/**
 * Reference counting shared by LibVLC, Media and MediaPlayer. The object starts with one
 * reference; onReleaseNative runs once when the last one is released.
 */
public abstract class VLCObject<T extends VLCEvent> implements IVLCObject<T> {
    private int refCount = 1;

    @Override
    public synchronized boolean retain() {
        if (refCount <= 0) {
            return false;
        }
        refCount++;
        return true;
    }

    @Override
    public void release() {
        boolean free;
        synchronized (this) {
            if (refCount <= 0) {
                return;
            }
            free = --refCount == 0;
        }
        if (free) {
            onReleaseNative();
        }
    }

    @Override
    public synchronized boolean isReleased() {
        return refCount <= 0;
    }

    protected abstract void onReleaseNative();
}
