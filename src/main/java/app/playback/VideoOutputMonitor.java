package app.playback;

/**
 * The native VOD player's output counters, sampled once a second by the stall watchdog. -1 means
 * "not seen yet"; reset() starts a new observation window, e.g. after a seek or a new player, and
 * clears stalled.
 */
public final class VideoOutputMonitor {
    /**
     * Fields from here through outputHeight survive reset().
     */
    public long startedAtMs = -1L;
    public long firstFrameAtMs = -1L;
    public long lastFrameAtMs = -1L;
    public long lastCheckAtMs = -1L;
    public int videoWidth = -1;
    public int videoHeight = -1;
    public int outputWidth = -1;
    public int outputHeight = -1;
    public boolean stalled;
    public long lastUpdateMs = -1L;
    public long lastPresentChangeMs = -1L;
    public long windowStartMs = -1L;
    public long lastQueueChangeMs = -1L;
    public int lastAudioSkip = -1;
    public int lastAudioRender = -1;
    public int lastPresentedFrames = -1;
    public int lastQueuedFrames = -1;

    /**
     * Only the per-window counters and stalled are cleared, e.g. firstFrameAtMs keeps the first
     * frame ever seen.
     */
    public void reset() {
        stalled = false;
        lastUpdateMs = -1L;
        lastPresentChangeMs = -1L;
        windowStartMs = -1L;
        lastQueueChangeMs = -1L;
        lastAudioSkip = -1;
        lastAudioRender = -1;
        lastPresentedFrames = -1;
        lastQueuedFrames = -1;
    }
}
