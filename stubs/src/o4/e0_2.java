// Stand-in for an unidentified SDK's class (not served; by its caller, the Play services measurement
// flag registry), under the name its caller uses: only the member the app reads. SharedFactory reads
// the list before each config flag, which loads this class and its registry.
package o4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Registry of the defined flags; starts empty. */
public final class e0_2 {
    public static final List a = Collections.synchronizedList(new ArrayList());

    private e0_2() {
    }
}
