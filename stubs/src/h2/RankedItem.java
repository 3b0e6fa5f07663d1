package h2;

/** Stands in for an unidentified SDK's type (read only by app.catalog.SortComparator); only the members called. */
public class RankedItem {
    public int rank;
}
