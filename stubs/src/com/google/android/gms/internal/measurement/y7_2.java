// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/** Holder of the z7_2 flags: v.u.u is the flags object. */
public final class y7_2 {
    public static final y7_2 v = new y7_2();
    public final FlagsHolder u = new FlagsHolder(new z7_2());
}
