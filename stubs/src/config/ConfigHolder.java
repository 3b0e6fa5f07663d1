// Stand-in under the caller's name (eventstore/ProviderFactory, datatransport Dagger code, no real
// name in LIBRARY-MAP.md): what the third binding builds from a core.Configuration. No caller edited.
package config;

import core.Configuration;

/** Holds one configuration (null when none was supplied). */
public final class ConfigHolder {
    public final Configuration configuration;

    public ConfigHolder(Configuration configuration) {
        this.configuration = configuration;
    }
}
