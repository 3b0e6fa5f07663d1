// Stand-in under the caller's name (eventstore/ProviderFactory, datatransport Dagger code, no real
// name in LIBRARY-MAP.md): the configuration value its third binding wraps. No caller edited.
package core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Named configuration values (a copy of the map given). */
public final class Configuration {
    private final Map<String, Object> values;

    public Configuration(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Map<String, Object> values() {
        return values;
    }
}
