// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/** A string value. */
public final class q_2 implements n_2 {
    private final String value;

    public q_2(String value) {
        this.value = value == null ? "" : value;
    }

    public Double a() {
        if (value.isEmpty()) return 0.0;
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public String g() { return value; }
    public Boolean e() { return !value.isEmpty(); }
    @Override public boolean equals(Object o) { return o instanceof q_2 && ((q_2) o).value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return "\"" + value + "\""; }
}
