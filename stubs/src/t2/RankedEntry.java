package t2;

/** Stands in for an unidentified SDK's type (read only by app.catalog.SortComparator); only the members called. */
public class RankedEntry {
    public int count;
    public int priority;
    public String name;
    public String tag;
}
