// Stand-in for datatransport's shaded Dagger InstanceFactory (not served): only the members the app calls.
package com.google.android.datatransport.runtime.dagger.internal;

/** A Factory that always gives the one (non-null) instance it was created with. */
public final class InstanceFactory<T> implements Factory<T> {
    private final T instance;

    private InstanceFactory(T instance) {
        this.instance = instance;
    }

    public static <T> Factory<T> create(T instance) {
        if (instance == null) {
            throw new NullPointerException("instance cannot be null");
        }
        return new InstanceFactory<>(instance);
    }

    @Override
    public T get() {
        return instance;
    }
}
