// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport;

public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
