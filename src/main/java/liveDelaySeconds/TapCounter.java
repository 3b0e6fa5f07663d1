package liveDelaySeconds;

/**
 * Counts quick taps: a tap more than 1.5 s after the last starts again at 1 (ClickHandler).
 * Example: three taps within 1.5 s of each other run the hidden action.
 */
public final class TapCounter {
    public int count;
    public long lastTapAt;
}
