// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/** The null value. */
public final class l_2 implements n_2 {
    public Double a() { return 0.0; }
    public String g() { return "null"; }
    public Boolean e() { return Boolean.FALSE; }
    @Override public boolean equals(Object o) { return o instanceof l_2; }
    @Override public int hashCode() { return 2; }
}
