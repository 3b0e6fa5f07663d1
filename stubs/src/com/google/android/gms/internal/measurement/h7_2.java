// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/** Flags: b is a boolean switch, off by default. */
public final class h7_2 {
}
