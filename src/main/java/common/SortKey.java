package common;

import app.network.NetworkCandidate;

import kotlin.jvm.functions.Function1;

/**
 * A sort-key selector, picked by kind (Kotlin compareBy's lambda). Kind 6 gives a
 * NetworkCandidate's validation rank, so validated networks (rank 0) sort first.
 */
public final class SortKey implements Function1<Object, Comparable> {
    public final int kind;

    public SortKey(int kind) {
        this.kind = kind;
    }

    @Override
    public final Comparable invoke(Object item) {
        switch (this.kind) {
            case 6:
                return Integer.valueOf(((NetworkCandidate) item).validationRank);
            default:
                throw new IllegalStateException("SortKey kind " + this.kind);
        }
    }
}
