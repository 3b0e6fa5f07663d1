package app.playback;

/**
 * Holds an anchor, a previous and current value and a count.
 */
public final class Checkpoint {
    public long anchor; public long previous; public long current; public int count;
}
