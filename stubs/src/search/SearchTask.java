// Stand-in for an unidentified SDK (not served): only the members the app calls.
package search;

/** A named task of the registry. */
public final class SearchTask {
    public final String name;

    public SearchTask(String name) {
        this.name = name;
    }
}
