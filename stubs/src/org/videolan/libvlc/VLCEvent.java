// Stand-in for LibVLC-Android 3.x (not served; the AAR is native-only): only the members the app calls.
package org.videolan.libvlc;

/** Base of the events a VLC object sends to its listener; type is one of the Event constants. */
public abstract class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
