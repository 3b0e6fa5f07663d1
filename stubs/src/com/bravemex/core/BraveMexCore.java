// Stand-in for an unidentified session-replay SDK (not served): only the members the app calls.
package com.bravemex.core;

import android.util.Log;

/** The SDK's core; a(message) writes a diagnostic line to the log, e.g. an unhandled canvas call. */
public final class BraveMexCore {
    public static final String TAG = "BraveMex";

    private BraveMexCore() {
    }

    public static void a(String message) {
        Log.w(TAG, message);
    }
}
