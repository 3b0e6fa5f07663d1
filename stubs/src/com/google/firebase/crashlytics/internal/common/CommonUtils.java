// Stand-in for Firebase Crashlytics internals (not served): only the members the app calls.
package com.google.firebase.crashlytics.internal.common;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public final class CommonUtils {
    private CommonUtils() {
    }

    /** Closes the stream if there is one; a failure is logged with the message. */
    public static void closeOrLog(Closeable closeable, String message) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e("FirebaseCrashlytics", message, e);
            }
        }
    }
}
