// Stand-in for an unidentified SDK (not served): only the members the app calls.
package registry;

import search.SearchTask;

/** The task registry; DEFAULT is the task used when none is named. */
public final class Tasks {
    public static final SearchTask DEFAULT = new SearchTask("default");

    private Tasks() {
    }
}
