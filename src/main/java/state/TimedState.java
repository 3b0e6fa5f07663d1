package state;

import androidx.media3.decoder.DecoderInputBuffer;

/**
 * Adds a mutable time value to DecoderInputBuffer.
 */
public final class TimedState extends DecoderInputBuffer {

    public long time;

    public TimedState(int value) {
        super(value);
    }
}
