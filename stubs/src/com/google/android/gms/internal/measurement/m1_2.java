// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The measurement client. a(task) runs queued tasks in order (here at once, on the calling
 * thread). c holds (listener, wrapper) pairs; f is the bound service, null in this stand-in.
 * Logged events are kept in memory and passed to the registered wrappers.
 */
public final class m1_2 {
    public final ArrayList<android.util.Pair<Object, j1_2>> c = new ArrayList<>();
    public MeasurementService f;
    final List<j1_2> registered = new ArrayList<>();
    final List<String> loggedEvents = new ArrayList<>();

    public synchronized void a(Runnable task) {
        task.run();
    }

    void log(String origin, String name, Bundle params) {
        List<j1_2> targets;
        synchronized (this) {
            loggedEvents.add((origin == null ? "app" : origin) + ":" + name);
            targets = new ArrayList<>(registered);
        }
        long now = System.currentTimeMillis();
        for (j1_2 listener : targets) {
            listener.onEvent(origin == null ? "app" : origin, name, params, now);
        }
    }

    /** "origin:name" of each event logged so far, oldest first (a copy). */
    public synchronized List<String> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(loggedEvents));
    }
}
