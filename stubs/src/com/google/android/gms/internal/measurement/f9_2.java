// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/** Holder of the g9_2 flags: v.u.u is the flags object. */
public final class f9_2 {
    public static final f9_2 v = new f9_2();
    public final FlagsHolder u = new FlagsHolder(new g9_2());
}
