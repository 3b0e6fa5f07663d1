// Stand-in for Firebase inject (not served): only the members the app calls.
package com.google.firebase.inject;

/** A value that may become available later; the handler runs once it is. */
public interface Deferred<T> {
    interface DeferredHandler<T> {
        void handle(Provider<T> provider);
    }

    void whenAvailable(DeferredHandler<T> handler);
}
