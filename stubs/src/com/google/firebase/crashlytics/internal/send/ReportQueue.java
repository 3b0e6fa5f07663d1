// Stand-in for Firebase Crashlytics ReportQueue (not served): only the members the app calls
// (ProxyTask2 kind 26 reads transport to flush it).
package com.google.firebase.crashlytics.internal.send;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transport;

import java.util.ArrayDeque;
import java.util.Deque;

/** Queues crash reports (at most capacity; the oldest is dropped) and sends them over one transport. */
public final class ReportQueue {
    public final Transport transport;
    private final int capacity;
    private final Deque<Object> queue = new ArrayDeque<>();

    public ReportQueue(Transport transport, int capacity) {
        this.transport = transport;
        this.capacity = capacity;
    }

    /** Adds a report; false when the queue was full and the oldest report was dropped for it. */
    public synchronized boolean enqueue(Object report) {
        boolean dropped = false;
        if (queue.size() >= capacity) {
            queue.pollFirst();
            dropped = true;
        }
        queue.addLast(report);
        return !dropped;
    }

    /** Sends every queued report and returns how many were sent. */
    public int flush() {
        int sent = 0;
        while (true) {
            Object report;
            synchronized (this) {
                report = queue.pollFirst();
            }
            if (report == null) {
                return sent;
            }
            transport.send(Event.ofData(report));
            sent++;
        }
    }

    public synchronized int size() {
        return queue.size();
    }
}
