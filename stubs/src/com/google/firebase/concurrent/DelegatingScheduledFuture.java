// Stand-in for Firebase concurrent DelegatingScheduledFuture (not served): only the Completer the app
// uses (TaskRunnable2 kind 15 completes it with a callable's result).
package com.google.firebase.concurrent;

import java.util.concurrent.CompletableFuture;

/** A future completed through its Completer. */
public class DelegatingScheduledFuture<V> extends CompletableFuture<V> {

    /** Completes the future it belongs to with a value or a failure. */
    public interface Completer<T> {
        void set(T value);

        void setException(Throwable ex);
    }

    /** The completer of this future. */
    public Completer<V> completer() {
        return new Completer<V>() {
            @Override
            public void set(V value) {
                complete(value);
            }

            @Override
            public void setException(Throwable ex) {
                completeExceptionally(ex);
            }
        };
    }
}
