// Stand-in for Firebase components OptionalProvider (not served): only the members the app uses
// (TaskRunnable2 kind 9 performs provide()).
package com.google.firebase.components;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * A dependency that may arrive later: delegate is EMPTY_PROVIDER until provided; handler collects
 * the callbacks waiting for it (run once the value is provided).
 */
public class OptionalProvider<T> implements Provider<T>, Deferred<T> {
    public static final Provider<Object> EMPTY_PROVIDER = () -> null;
    private static final Deferred.DeferredHandler<Object> NOOP_HANDLER = p -> { };

    public Deferred.DeferredHandler<T> handler;
    public volatile Provider<T> delegate;

    public OptionalProvider() {
        this((Deferred.DeferredHandler) NOOP_HANDLER, (Provider) EMPTY_PROVIDER);
    }

    public OptionalProvider(Deferred.DeferredHandler<T> handler, Provider<T> delegate) {
        this.handler = handler;
        this.delegate = delegate;
    }

    @Override
    public T get() {
        return delegate.get();
    }

    /** Runs the handler now if the value is there, otherwise after the handlers already waiting. */
    @Override
    public void whenAvailable(Deferred.DeferredHandler<T> next) {
        Provider<T> current = delegate;
        if (current != EMPTY_PROVIDER) {
            next.handle(current);
            return;
        }
        Provider<T> available = null;
        synchronized (this) {
            current = delegate;
            if (current != EMPTY_PROVIDER) {
                available = current;
            } else {
                Deferred.DeferredHandler<T> previous = handler;
                handler = p -> {
                    previous.handle(p);
                    next.handle(p);
                };
            }
        }
        if (available != null) {
            next.handle(available);
        }
    }
}
