// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/**
 * A value of the measurement rules interpreter. a() is its number (NaN when it has none), g() its
 * string, e() its truth. b is undefined, c is null, i the empty string.
 */
public interface n_2 {
    n_2 b = new r_2();
    n_2 c = new l_2();
    n_2 i = new q_2("");

    Double a();

    String g();

    Boolean e();
}
