// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.util;

import com.google.android.datatransport.Priority;

/** Priority <-> its stored int (the enum ordinal): DEFAULT 0, VERY_LOW 1, HIGHEST 2. */
public final class PriorityMapping {
    private PriorityMapping() {
    }

    public static Priority valueOf(int value) {
        Priority[] values = Priority.values();
        if (value < 0 || value >= values.length) {
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
        return values[value];
    }

    public static int toInt(Priority priority) {
        return priority.ordinal();
    }
}
