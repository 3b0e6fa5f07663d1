package app.network;

import java.util.Comparator;

import kotlin.jvm.functions.Function1;

/**
 * Compares network candidates by a first key, then (kind 2) by transport rank: Kotlin's
 * compareBy(first).thenBy { transportRank }. Example: two validated networks, Wi-Fi (0) before
 * cellular (2).
 */
public final class CandidateComparator implements Comparator<Object> {
    public final Function1 first;
    public final int kind;

    public CandidateComparator(Function1 first, int kind) {
        this.first = first;
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        // Keys must be mutually Comparable.
        int result = compareKeys((Comparable) this.first.invoke(a), (Comparable) this.first.invoke(b));
        // Kinds other than 2 compare by the first key alone.
        if (result != 0 || this.kind != 2) {
            return result;
        }
        // Kind 2 needs NetworkCandidate inputs; any other type throws ClassCastException.
        return Integer.compare(((NetworkCandidate) a).transportRank, ((NetworkCandidate) b).transportRank);
    }

    /** Null keys sort first, as in kotlin.comparisons.compareValues. */
    public static int compareKeys(Comparable a, Comparable b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }
}
