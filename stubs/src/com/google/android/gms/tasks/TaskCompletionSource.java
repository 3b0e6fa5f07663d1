// Stand-in for Play services Tasks (not served): only the members the app calls.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Produces a Task and completes it once: with a result, an exception or a cancel. Listeners
 * added before completion run, each on its executor, when it completes; listeners added after
 * run at once.
 */
public class TaskCompletionSource<TResult> {
    private final TaskImpl<TResult> task = new TaskImpl<>();

    public TaskCompletionSource() {
    }

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        if (!trySetResult(result)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetResult(TResult result) {
        return task.complete(result, null, false);
    }

    public void setException(Exception e) {
        if (!trySetException(e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    /**
     * A null exception completes the task as a success with a null result in this stub; Play
     * services rejects a null exception with NullPointerException.
     */
    public boolean trySetException(Exception e) {
        return task.complete(null, e, false);
    }

    public boolean trySetCanceled() {
        return task.complete(null, null, true);
    }

    static final class TaskImpl<TResult> extends Task<TResult> {
        private final Object lock = new Object();
        private final List<Runnable> pending = new ArrayList<>();
        private boolean complete;
        private boolean canceled;
        private TResult result;
        private Exception exception;

        boolean complete(TResult value, Exception error, boolean cancel) {
            List<Runnable> toRun;
            synchronized (lock) {
                if (complete) {
                    return false;
                }
                complete = true;
                result = value;
                exception = error;
                canceled = cancel;
                toRun = new ArrayList<>(pending);
                pending.clear();
                lock.notifyAll();
            }
            for (Runnable r : toRun) {
                r.run();
            }
            return true;
        }

        void awaitCompletion(long timeoutMs) throws InterruptedException {
            long deadline = System.currentTimeMillis() + timeoutMs;
            synchronized (lock) {
                while (!complete) {
                    long left = timeoutMs < 0 ? 0 : deadline - System.currentTimeMillis();
                    if (timeoutMs >= 0 && left <= 0) {
                        return;
                    }
                    lock.wait(left);
                }
            }
        }

        private Task<TResult> whenComplete(Executor executor, Runnable action) {
            Runnable dispatch = () -> executor.execute(action);
            synchronized (lock) {
                if (!complete) {
                    pending.add(dispatch);
                    return this;
                }
            }
            dispatch.run();
            return this;
        }

        @Override
        public boolean isComplete() {
            synchronized (lock) {
                return complete;
            }
        }

        @Override
        public boolean isSuccessful() {
            synchronized (lock) {
                return complete && !canceled && exception == null;
            }
        }

        @Override
        public boolean isCanceled() {
            synchronized (lock) {
                return canceled;
            }
        }

        @Override
        public TResult getResult() {
            synchronized (lock) {
                if (!complete) {
                    throw new IllegalStateException("Task is not yet complete");
                }
                if (canceled) {
                    throw new java.util.concurrent.CancellationException("Task is already canceled.");
                }
                if (exception != null) {
                    throw new RuntimeExecutionException(exception);
                }
                return result;
            }
        }

        @Override
        public Exception getException() {
            synchronized (lock) {
                return exception;
            }
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            return addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
        }

        @Override
        public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
            return whenComplete(executor, () -> listener.onComplete(this));
        }

        @Override
        public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
            return addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
        }

        @Override
        public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
            return whenComplete(executor, () -> {
                if (isSuccessful()) {
                    listener.onSuccess(result);
                }
            });
        }

        @Override
        public Task<TResult> addOnFailureListener(OnFailureListener listener) {
            return addOnFailureListener(TaskExecutors.MAIN_THREAD, listener);
        }

        @Override
        public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
            return whenComplete(executor, () -> {
                if (exception != null) {
                    listener.onFailure(exception);
                }
            });
        }

        @Override
        public <R> Task<R> continueWith(Executor executor, Continuation<TResult, R> continuation) {
            TaskCompletionSource<R> next = new TaskCompletionSource<>();
            whenComplete(executor, () -> {
                try {
                    next.trySetResult(continuation.then(this));
                } catch (Exception e) {
                    next.trySetException(e);
                }
            });
            return next.getTask();
        }

        @Override
        public <R> Task<R> onSuccessTask(Executor executor, SuccessContinuation<TResult, R> continuation) {
            TaskCompletionSource<R> next = new TaskCompletionSource<>();
            whenComplete(executor, () -> {
                if (canceled) {
                    next.trySetCanceled();
                    return;
                }
                if (exception != null) {
                    next.trySetException(exception);
                    return;
                }
                try {
                    Task<R> then = continuation.then(result);
                    if (then == null) {
                        next.trySetException(new NullPointerException("Continuation returned null"));
                        return;
                    }
                    then.addOnCompleteListener(Runnable::run, done -> {
                        if (done.isCanceled()) {
                            next.trySetCanceled();
                        } else if (done.getException() != null) {
                            next.trySetException(done.getException());
                        } else {
                            next.trySetResult(done.getResult());
                        }
                    });
                } catch (Exception e) {
                    next.trySetException(e);
                }
            });
            return next.getTask();
        }
    }
}
