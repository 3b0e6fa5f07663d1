// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/** The undefined value. */
public final class r_2 implements n_2 {
    public Double a() { return Double.NaN; }
    public String g() { return "undefined"; }
    public Boolean e() { return Boolean.FALSE; }
    @Override public boolean equals(Object o) { return o instanceof r_2; }
    @Override public int hashCode() { return 1; }
}
