// Stand-in for Play services Tasks (not served): only the members the app calls.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }

    public static <TResult> Task<TResult> forCanceled() {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        source.trySetCanceled();
        return source.getTask();
    }

    /** Runs the callable on the executor; the task completes with its result or exception. */
    public static <TResult> Task<TResult> call(Executor executor, Callable<TResult> callable) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                source.setResult(callable.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    public static Task<Void> whenAll(Task<?>... tasks) {
        return whenAll(tasks == null ? null : Arrays.asList(tasks));
    }

    /**
     * Completes when every task has completed: failed if any failed (with the last failure),
     * canceled if any was canceled and none failed, otherwise successful. An empty list
     * completes at once. (Takes raw tasks too: MultiTypeHolder passes a List<Task>.)
     */
    public static Task<Void> whenAll(Collection<? extends Task> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return forResult(null);
        }
        List<Task<?>> all = new ArrayList<>();
        for (Task<?> task : tasks) {
            all.add(task);
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        AtomicInteger left = new AtomicInteger(all.size());
        Exception[] failure = new Exception[1];
        boolean[] canceled = new boolean[1];
        for (Task<?> task : all) {
            if (task == null) {
                throw new NullPointerException("null tasks are not accepted");
            }
            addDirectListener(task, done -> {
                synchronized (failure) {
                    if (done.isCanceled()) {
                        canceled[0] = true;
                    } else if (done.getException() != null) {
                        failure[0] = done.getException();
                    }
                }
                if (left.decrementAndGet() == 0) {
                    synchronized (failure) {
                        if (failure[0] != null) {
                            source.trySetException(new ExecutionException(failure[0]));
                        } else if (canceled[0]) {
                            source.trySetCanceled();
                        } else {
                            source.trySetResult(null);
                        }
                    }
                }
            });
        }
        return source.getTask();
    }

    @SuppressWarnings("unchecked")
    private static <T> void addDirectListener(Task<T> task, OnCompleteListener<?> listener) {
        task.addOnCompleteListener(Runnable::run, (OnCompleteListener<T>) listener);
    }

    /** Blocks until the task completes and returns its result. Must not run on the main thread. */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        // This stub blocks on any thread; Play services throws IllegalStateException when await is
        // called on the main thread.
        waitFor(task, -1);
        return resultOf(task);
    }

    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        // No main-thread check here either, unlike Play services.
        waitFor(task, unit.toMillis(timeout));
        if (!task.isComplete()) {
            throw new TimeoutException("Timed out waiting for Task");
        }
        return resultOf(task);
    }

    private static void waitFor(Task<?> task, long timeoutMs) throws InterruptedException {
        if (task instanceof TaskCompletionSource.TaskImpl) {
            ((TaskCompletionSource.TaskImpl<?>) task).awaitCompletion(timeoutMs);
            return;
        }
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        addDirectListener(task, done -> latch.countDown());
        if (timeoutMs < 0) {
            latch.await();
        } else {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    private static <TResult> TResult resultOf(Task<TResult> task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        }
        if (task.isCanceled()) {
            throw new java.util.concurrent.CancellationException("Task is already canceled");
        }
        throw new ExecutionException(task.getException());
    }
}
