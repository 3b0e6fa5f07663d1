// Stand-in for Firebase Crashlytics internals (not served): only the members the app calls.
package com.google.firebase.crashlytics.internal.concurrency;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs submitted work in order on one background thread. */
public final class CrashlyticsWorker implements java.util.concurrent.Executor {
    private final ExecutorService executor;

    public CrashlyticsWorker(String name) {
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "Crashlytics " + name);
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }

    public Task<Void> submit(Runnable runnable) {
        return submit(() -> {
            runnable.run();
            return null;
        });
    }

    public <T> Task<T> submit(Callable<T> callable) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                source.trySetResult(callable.call());
            } catch (Exception e) {
                source.trySetException(e);
            }
        });
        return source.getTask();
    }

    /** Runs the callable and completes with the task it returns. */
    public <T> Task<T> submitTask(Callable<Task<T>> callable) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                callable.call().addOnCompleteListener(Runnable::run, done -> {
                    if (done.isSuccessful()) {
                        source.trySetResult(done.getResult());
                    } else if (done.getException() != null) {
                        source.trySetException(done.getException());
                    } else {
                        source.trySetCanceled();
                    }
                });
            } catch (Exception e) {
                source.trySetException(e);
            }
        });
        return source.getTask();
    }
}
