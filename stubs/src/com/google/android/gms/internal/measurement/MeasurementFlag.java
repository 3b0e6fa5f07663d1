// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/** One remote-config flag: b() is its value, the default until an override is set. */
public final class MeasurementFlag<T> {
    public final String name;
    private final T defaultValue;
    private volatile T override;

    public MeasurementFlag(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public T b() {
        T value = override;
        return value != null ? value : defaultValue;
    }

    public void set(T value) {
        override = value;
    }
}
