/*
 * Least-recently-used bitmap cache whose capacity and entry sizes are counted in kilobytes.
 */
package tv.fenreren.android.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache {
    @Override
    public final int sizeOf(Object key, Object val) {
        // A 1920x1080 bitmap of 8294400 bytes counts as 8100, and anything under 1 KB still counts
        // as 1.
        Bitmap bitmap = (Bitmap) val;
        int kb = bitmap.getByteCount() / 1024;
        return Math.max(1, kb);
    }

    public BitmapCache(int size) {
        super(size);
    }
}
