// Stand-in for an unidentified SDK (not served): only the members the app calls.
package player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * A player whose state is filled in by prepare(): state.items is the item list read from the
 * source at the last prepare, empty before.
 */
public class PlayerImpl {
    public static final class State {
        public List items = Collections.emptyList();
    }

    public final State state = new State();
    private final Supplier<List> source;

    public PlayerImpl(Supplier<List> source) {
        this.source = source;
    }

    public void prepare() {
        List items = source.get();
        state.items = items == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList(items));
    }
}
