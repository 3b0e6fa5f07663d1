// Stand-in for Firebase Crashlytics Utils (not served): only the member the app calls.
package com.google.firebase.crashlytics.internal.common;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Utils {
    /** How long awaitEvenIfOnMainThread waits before giving up. */
    public static final long DEFAULT_TIMEOUT_MILLIS = 4000L;

    private Utils() {
    }

    /**
     * Blocks (on any thread, the main one included) until the task completes, for at most
     * DEFAULT_TIMEOUT_MILLIS; returns its result, throws its failure, or TimeoutException.
     */
    public static <T> T awaitEvenIfOnMainThread(Task<T> task) throws InterruptedException, TimeoutException {
        CountDownLatch latch = new CountDownLatch(1);
        task.addOnCompleteListener(Runnable::run, done -> latch.countDown());
        if (!latch.await(DEFAULT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException();
        }
        if (task.isSuccessful()) {
            return task.getResult();
        }
        if (task.isCanceled()) {
            throw new java.util.concurrent.CancellationException("Task is already canceled");
        }
        throw new IllegalStateException(task.getException());
    }
}
