// Stand-in for an unidentified SDK's type (a tracked replay session; DispatchRunnable kind 5 only),
// under the name its caller uses: only the members called. No caller edited.
package j7;

import java.util.HashSet;
import java.util.Set;

/** E: whether the session is active; n(key) completes the key once (false when already completed). */
public class h1_2 {
    public volatile boolean E;
    private final Set<String> completed = new HashSet<>();

    public synchronized boolean n(String key) {
        return completed.add(key);
    }
}
