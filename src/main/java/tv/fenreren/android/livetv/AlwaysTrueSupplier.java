/*
 * BooleanSupplier whose getAsBoolean returns true on every call.
 */
package tv.fenreren.android.livetv;

import java.util.function.BooleanSupplier;

public final class AlwaysTrueSupplier implements BooleanSupplier {
    @Override
    public final boolean getAsBoolean() {
        return true;
    }
}
