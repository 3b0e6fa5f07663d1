// Stand-in under the caller's name (TaskRunnable2 kinds 16/18; a PostHog Android session-replay buffer
// class, not served, no real name in LIBRARY-MAP.md). No caller edited.
package app.replay;

import com.posthog.PostHogConfig;

/**
 * The replay buffer's settings: whether events skip the buffer, the SDK config (its logger) and the
 * current buffer state (buffering while replay waits for its start condition).
 */
public final class ReplayConfig {
    /** The buffer state: buffering is true while events are held back in the buffer. */
    public static final class BufferState {
        public final boolean buffering;

        public BufferState(boolean buffering) {
            this.buffering = buffering;
        }
    }

    public final PostHogConfig source;
    public volatile boolean bypassBuffer;
    private volatile boolean buffering;

    public ReplayConfig(PostHogConfig source, boolean bypassBuffer) {
        this.source = source;
        this.bypassBuffer = bypassBuffer;
    }

    public BufferState bufferState() {
        return new BufferState(buffering);
    }

    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }
}
