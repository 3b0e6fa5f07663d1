// Stand-in for LibVLC-Android 3.x (not served; the AAR is native-only): only the members the app calls.
// A renderer stand-in: it keeps the engine options and lets media and players run without decoding.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

/** The engine. Options are the command-line style strings, e.g. "--network-caching=6000". */
public class LibVLC extends VLCObject<VLCEvent> implements ILibVLC {
    private final Context appContext;
    private final List<String> options;
    private boolean fontCacheBuilt;
    private android.graphics.Typeface fontCache;

    public LibVLC(Context context, List<String> options) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(options));
    }

    public LibVLC(Context context) {
        this(context, null);
    }

    @Override
    public Context getAppContext() {
        return appContext;
    }

    /** The options given at creation, in order. */
    public List<String> getOptions() {
        return options;
    }

    /**
     * Builds the font cache once (not stock LibVLC: the app's build has it). The stand-in draws no
     * subtitles, so the cache is the platform's sans-serif typeface they would use; true when it
     * could be loaded. Fails once the engine is released.
     */
    public synchronized boolean buildFontCache() {
        if (isReleased()) {
            throw new IllegalStateException("LibVLC released");
        }
        if (!fontCacheBuilt) {
            try {
                fontCache = android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF,
                        android.graphics.Typeface.NORMAL);
                fontCacheBuilt = fontCache != null;
            } catch (RuntimeException | LinkageError e) {
                fontCacheBuilt = false;
            }
        }
        return fontCacheBuilt;
    }

    /**
     * Empty in this stub, whereas LibVLC frees its native instance here.
     */
    @Override
    protected void onReleaseNative() {
    }
}
