// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime.time;

public class WallTimeClock implements Clock {
    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
