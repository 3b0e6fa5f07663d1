// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime;

import android.util.Log;

import java.util.concurrent.Executor;

/** Runs tasks on the delegate and logs, instead of throwing, anything a task throws. */
public class SafeLoggingExecutor implements Executor {
    private final Executor delegate;

    public SafeLoggingExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(() -> {
            try {
                command.run();
            } catch (Exception e) {
                Log.e("TransportRuntime.Executor", "Background execution failure.", e);
            }
        });
    }
}
