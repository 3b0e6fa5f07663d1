// Stand-in for Play services Tasks (not served): only the members the app calls.
package com.google.android.gms.tasks;

/** Thrown by getResult() of a task that failed; the cause is the task's exception. */
public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
