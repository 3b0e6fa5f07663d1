package p2;

/** Stands in for an unidentified SDK's type (read only by app.catalog.SortComparator); only the members called. */
public class OrderedItem {
    public Info info;

    /** The ordering record the item carries. */
    public static class Info {
        public int order;
    }
}
