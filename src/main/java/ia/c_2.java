package ia;

/**
 * Audio-startup stall watchdog for the platform player. {@code a} is when audio input was first
 * seen queued without output (-1 = not started) and {@code b} whether the stall was reported.
 * {@link #a(int, int, long, boolean)} reports a stall once when input buffers have been queued for
 * 4 s with none rendered, e.g. queued 12, rendered 0 since 4000 ms ago gives true once.
 */
public final class c_2 {
    public static final long STALL_MS = 4_000L;

    public long a = -1L;
    public boolean b;

    public final boolean a(int queued, int rendered, long now, boolean active) {
        if (!active || queued <= 0 || rendered > 0) {
            a = -1L;
            b = false;
            return false;
        }
        if (a < 0L) {
            a = now;
            return false;
        }
        if (!b && now - a >= STALL_MS) {
            b = true;
            return true;
        }
        return false;
    }
}
