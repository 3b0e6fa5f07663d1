// Stand-in for Play services measurement internals (not served): the interpreter's variable scope, under the name the app uses.
package runtime;

import com.google.android.gms.internal.measurement.n_2;

import java.util.HashMap;
import java.util.Map;

/** Variables of one rules run: lookup returns undefined for a name never assigned. */
public final class EventContext {
    private final Map<String, n_2> values = new HashMap<>();

    public n_2 lookup(String name) {
        n_2 value = values.get(name);
        return value == null ? n_2.b : value;
    }

    public void assign(String name, n_2 value) {
        values.put(name, value);
    }
}
