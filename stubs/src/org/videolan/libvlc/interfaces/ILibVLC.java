// Stand-in for LibVLC-Android 3.x (not served; the AAR is native-only): only the members the app calls.
package org.videolan.libvlc.interfaces;

import android.content.Context;

/** The engine instance that media and players are created from. */
public interface ILibVLC extends IVLCObject<org.videolan.libvlc.VLCEvent> {
    Context getAppContext();
}
