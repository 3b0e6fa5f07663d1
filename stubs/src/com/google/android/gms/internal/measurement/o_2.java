// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

import java.util.ArrayList;
import java.util.List;

/** A function value: its name and parameter values. */
public final class o_2 implements n_2 {
    public final String name;
    public final List<n_2> params;

    public o_2(String name, List<n_2> params) {
        this.name = name;
        this.params = new ArrayList<>(params);
    }

    public Double a() { return Double.NaN; }
    public String g() { return "function " + name + "() { [native code] }"; }
    public Boolean e() { return Boolean.TRUE; }
}
