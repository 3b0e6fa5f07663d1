// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport;

/** Told once an event is stored for upload (error null) or could not be (error set). */
public interface TransportScheduleCallback {
    void onSchedule(Exception error);
}
