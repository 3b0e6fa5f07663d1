// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/** A number value; null stands for NaN. */
public final class g_2 implements n_2 {
    private final Double value;

    public g_2(Double value) {
        this.value = value == null ? Double.NaN : value;
    }

    public Double a() { return value; }

    public String g() {
        if (value.isNaN()) return "NaN";
        if (value == Math.rint(value) && !value.isInfinite() && Math.abs(value) < 1e21) return Long.toString(value.longValue());
        return value.toString();
    }

    public Boolean e() { return !value.isNaN() && value != 0.0; }

    @Override public boolean equals(Object o) { return o instanceof g_2 && ((g_2) o).value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return g(); }
}
