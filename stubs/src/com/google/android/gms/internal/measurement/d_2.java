// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

import java.util.ArrayList;
import java.util.List;

/** A list value: p() is its size, q(i) reads, r(i, v) writes and grows it (gaps are undefined). */
public final class d_2 implements n_2 {
    private final List<n_2> items = new ArrayList<>();

    public d_2() {
    }

    public d_2(List<n_2> values) {
        if (values != null) {
            items.addAll(values);
        }
    }

    public int p() {
        return items.size();
    }

    public n_2 q(int index) {
        if (index < 0 || index >= items.size()) {
            return n_2.b;
        }
        n_2 value = items.get(index);
        return value == null ? n_2.b : value;
    }

    public void r(int index, n_2 value) {
        if (index < 0) {
            throw new IllegalArgumentException("Out of bounds index: " + index);
        }
        while (items.size() <= index) {
            items.add(null);
        }
        items.set(index, value);
    }

    public Double a() {
        return items.size() == 1 ? q(0).a() : items.isEmpty() ? 0.0 : Double.NaN;
    }

    public String g() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(',');
            n_2 value = items.get(i);
            if (value != null && !(value instanceof r_2) && !(value instanceof l_2)) sb.append(value.g());
        }
        return sb.toString();
    }

    public Boolean e() { return Boolean.TRUE; }
    @Override public boolean equals(Object o) { return o instanceof d_2 && ((d_2) o).items.equals(items); }
    @Override public int hashCode() { return items.hashCode(); }
}
