package app.playback;

/**
 * Holds an anchor (anchorTime), a previous (lastSampleTime) and current value (sampleTime) and a count.
 */
public final class Checkpoint {
    public long anchorTime; public long lastSampleTime; public long sampleTime; public int count;
}
