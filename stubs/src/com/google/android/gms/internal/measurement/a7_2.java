// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/** Holder of the c7_2 config flags; v.get() loads them. */
public final class a7_2 {
    public static final FlagsHolder v = new FlagsHolder(new c7_2());
}
