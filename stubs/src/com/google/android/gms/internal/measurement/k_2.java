// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

import java.util.HashMap;
import java.util.Map;

/** A map value: u holds the entries; c(key) reads one (undefined when absent), k(key, v) sets one. */
public class k_2 implements n_2 {
    public final Map<String, n_2> u = new HashMap<>();

    public n_2 c(String key) {
        n_2 value = u.get(key);
        return value == null ? n_2.b : value;
    }

    public void k(String key, n_2 value) {
        if (value == null) {
            u.remove(key);
        } else {
            u.put(key, value);
        }
    }

    public Double a() { return Double.NaN; }
    public String g() { return "[object Object]"; }
    public Boolean e() { return Boolean.TRUE; }
    @Override public boolean equals(Object o) { return o instanceof k_2 && ((k_2) o).u.equals(u); }
    @Override public int hashCode() { return u.hashCode(); }
}
