package q0;

/** Stands in for an unidentified SDK's type (read only by app.catalog.SortComparator); only the members called. */
public class PriorityItem {
    public int priority;
    public String name;
}
