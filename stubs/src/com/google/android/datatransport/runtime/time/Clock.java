// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.time;

public interface Clock {
    long getTime();
}
