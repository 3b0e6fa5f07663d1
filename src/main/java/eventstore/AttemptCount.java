/*
 * Immutable holder for a single integer count, fixed at construction.
 */
package eventstore;

public final class AttemptCount {

    public final int count;

    public AttemptCount(int count) {
        this.count = count;
    }
}
