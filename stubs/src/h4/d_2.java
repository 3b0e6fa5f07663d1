// Stand-in under the caller's name (SharedFactory implements it; LIBRARY-MAP.md: h4.d_2 = Play services
// DynamiteModule internals, the version policy). No caller edited.
package h4;

import android.content.Context;

/** Picks which version of a dynamite module to load from the local and remote versions. */
public interface d_2 {
    g0.i_2 t(Context context, String moduleId, c_2 versions);
}
