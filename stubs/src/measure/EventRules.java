// Stand-in under the caller's name (MultiTypeHolder.sendAppExceptionEvent; Firebase analytics connector
// rule sets, no real name in LIBRARY-MAP.md). No caller edited.
package measure;

import com.google.common.collect.ImmutableList;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class EventRules {
    /** Origins whose events the connector does not log (empty until something is added). */
    public static final Set<String> excludedOrigins = ConcurrentHashMap.newKeySet();
    /** Event names the connector does not log (empty until something is added). */
    public static final Set<String> excludedEvents = ConcurrentHashMap.newKeySet();
    /** Parameters an event may not already carry: "_r" marks an event as already reported. */
    public static final ImmutableList<String> reservedParams = ImmutableList.of("_r", "_dbg");

    private EventRules() {
    }
}
