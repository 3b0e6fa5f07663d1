// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

public final class h9_2 {
    public static final MeasurementFlag<Boolean> a = new MeasurementFlag<>("measurement.client.flag_h9", Boolean.FALSE);
}
