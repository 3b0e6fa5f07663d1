// Stand-in for LibVLC-Android 3.x (not served; the AAR is native-only): only the members the app calls.
package org.videolan.libvlc.interfaces;

import org.videolan.libvlc.VLCEvent;

/** A reference-counted native object; release() drops one reference and frees it at zero. */
public interface IVLCObject<T extends VLCEvent> {
    boolean retain();

    void release();

    boolean isReleased();
}
