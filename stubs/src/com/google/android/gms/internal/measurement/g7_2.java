// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/** Holder of the h7_2 flags: v.u.u is the flags object. */
public final class g7_2 {
    public static final g7_2 v = new g7_2();
    public final FlagsHolder u = new FlagsHolder(new h7_2());
}
