// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

public final class i7_2 {
    public static final MeasurementFlag<Boolean> b = new MeasurementFlag<>("measurement.client.flag_i7", Boolean.FALSE);
}
