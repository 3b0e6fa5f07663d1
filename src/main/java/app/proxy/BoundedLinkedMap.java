/*
 * LinkedHashMap that drops its eldest entry once a put pushes it past a cap chosen by variant.
 */
package app.proxy;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BoundedLinkedMap extends LinkedHashMap {
    public final int variant;

    public BoundedLinkedMap(int variant) { this.variant = variant; }
    public BoundedLinkedMap(int initial, float load, boolean ordered, int variant) {
        super(initial, load, ordered);
        this.variant = variant;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        // Variants 0 and 2 allow 4096 entries, 1 allows 4 and any other allows 512; with ordered
        // true, the eldest entry is the least recently accessed.
        switch (variant) {
            case 0: return size() > 4096;
            case 1: return size() > 4;
            case 2: return size() > 4096;
            default: return size() > 512;
        }
    }
}
