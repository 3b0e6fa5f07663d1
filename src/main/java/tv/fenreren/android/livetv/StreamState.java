/*
 * Mutable holder for a stream's decoder counters, time span, ended and paused flags, and index
 * positions.
 */
package tv.fenreren.android.livetv;

public final class StreamState {
   public androidx.media3.exoplayer.DecoderCounters source;
   public long startTimeMs;
   public long endTimeMs;
   public boolean ended;
   public boolean paused;
   public int maxIndex;
   public int currentIndex;
}
