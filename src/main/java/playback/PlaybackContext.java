package playback;

/**
 * What a playback timer reports for (kind 14): the owning tracker (a telemetry.PlaybackTracker) and
 * the content type, e.g. (14, tracker, "movie").
 */
public final class PlaybackContext {
    public final int kind;
    public final Object owner;
    public final Object value;

    /**
     * kind decides how owner and value are read. All three are fixed at construction.
     */
    public PlaybackContext(int kind, Object owner, Object value) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }
}
