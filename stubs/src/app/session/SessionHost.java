// Stand-in under the caller's name (TaskRunnable2 kind 4; LIBRARY-MAP.md: a Media3 internal holder, low
// confidence, no public counterpart). No caller edited. Only the members called.
package app.session;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a state and the listeners still pending before it is reapplied. applyState stores the state;
 * the two flags say whether the change is forced and whether to notify.
 */
public class SessionHost {
    public final List<Object> pending = new ArrayList<>();
    public volatile boolean stopping;
    private Object state;

    public synchronized Object currentState() {
        return state;
    }

    public synchronized void applyState(Object newState, boolean forced, boolean notify) {
        state = newState;
    }
}
