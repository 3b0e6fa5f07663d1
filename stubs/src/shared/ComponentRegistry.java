// Stand-in under the caller's name (MultiTypeHolder.submitReport; the push registrar's report, an
// unidentified SDK, no real name in LIBRARY-MAP.md). No caller edited.
package shared;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One report for the push client: named values (a copy of the map given). */
public final class ComponentRegistry {
    public final Map<String, Object> values;

    public ComponentRegistry(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }
}
