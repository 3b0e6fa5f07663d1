// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/** A boolean value; null stands for false. */
public final class e_2 implements n_2 {
    private final boolean value;

    public e_2(Boolean value) {
        this.value = value != null && value;
    }

    public Double a() { return value ? 1.0 : 0.0; }
    public String g() { return Boolean.toString(value); }
    public Boolean e() { return value; }
    @Override public boolean equals(Object o) { return o instanceof e_2 && ((e_2) o).value == value; }
    @Override public int hashCode() { return value ? 3 : 4; }
    @Override public String toString() { return g(); }
}
