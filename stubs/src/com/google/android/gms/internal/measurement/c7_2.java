// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/** Config values (strings and longs) with their defaults. */
public final class c7_2 {
    public static final MeasurementFlag<String> e = new MeasurementFlag<>("measurement.config.string_e", "");
    public static final MeasurementFlag<Long> o0 = new MeasurementFlag<>("measurement.config.int_o0", 0L);
    public static final MeasurementFlag<Long> r = new MeasurementFlag<>("measurement.config.int_r", 0L);
    public static final MeasurementFlag<String> M = new MeasurementFlag<>("measurement.config.string_M", "");
    public static final MeasurementFlag<Long> A = new MeasurementFlag<>("measurement.config.long_A", 0L);
    public static final MeasurementFlag<Long> L = new MeasurementFlag<>("measurement.config.long_L", 0L);
}
