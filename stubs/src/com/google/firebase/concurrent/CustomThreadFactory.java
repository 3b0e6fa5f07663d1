// Stand-in for Firebase concurrent CustomThreadFactory (not served): only the members the app reads
// (TaskRunnable2 kind 14 applies priority and policy on the new thread).
package com.google.firebase.concurrent;

import android.os.StrictMode;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/** Names threads "prefix Thread #n"; each new thread applies priority and policy before its task. */
public class CustomThreadFactory implements ThreadFactory {
    public final String namePrefix;
    public final int priority;
    public final StrictMode.ThreadPolicy policy;
    private final AtomicLong threadCount = new AtomicLong();

    public CustomThreadFactory(String namePrefix, int priority, StrictMode.ThreadPolicy policy) {
        this.namePrefix = namePrefix;
        this.priority = priority;
        this.policy = policy;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(() -> {
            android.os.Process.setThreadPriority(priority);
            if (policy != null) {
                StrictMode.setThreadPolicy(policy);
            }
            r.run();
        });
        thread.setName(String.format(Locale.ROOT, "%s Thread #%d", namePrefix, threadCount.getAndIncrement()));
        return thread;
    }
}
