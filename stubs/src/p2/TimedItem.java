package p2;

/** Stands in for an unidentified SDK's type (read only by app.catalog.SortComparator); only the members called. */
public class TimedItem {
    public long timestamp;
}
