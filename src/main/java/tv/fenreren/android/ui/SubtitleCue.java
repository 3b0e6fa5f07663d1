package tv.fenreren.android.ui;

/**
 * One subtitle line shown from startMs until endMs, e.g. (1500, 4000, "Hello") shows "Hello" from
 * 1.5 s to 4 s.
 */
public final class SubtitleCue {
    /**
     * Both times are in ms. The constructor stores them and the text without any checks.
     */
    public final long startMs;
    public final long endMs;
    public final String text;

    public SubtitleCue(long startMs, long endMs, String text) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.text = text;
    }
}
