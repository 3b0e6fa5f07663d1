// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

import java.util.function.Supplier;

/** A memoized supplier of a flags object: u is the object, get() returns it. */
public final class FlagsHolder implements Supplier<Object> {
    public final Object u;

    public FlagsHolder(Object flags) {
        this.u = flags;
    }

    @Override
    public Object get() {
        return u;
    }
}
