// Stand-in under the caller's name (SharedFactory.t reads it; LIBRARY-MAP.md: h4.c_2 = Play services
// DynamiteModule internals, the module versions). No caller edited.
package h4;

import android.content.Context;

/** The versions a policy chooses from: j the local one, y the remote one (0 = none). */
public interface c_2 {
    int j(Context context, String moduleId);

    int y(Context context, String moduleId, boolean forceStaging);
}
