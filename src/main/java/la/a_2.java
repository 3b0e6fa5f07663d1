package la;

/**
 * An R8-merged holder of two references; as LiveTvRetryPolicy's host, {@code v} is the
 * LiveTvClient and {@code w} the LiveTvActivity.
 */
public final class a_2 {
    public final Object v;
    public final Object w;

    public a_2(Object v, Object w) {
        this.v = v;
        this.w = w;
    }
}
