package tv.fenreren.android.livetv;

/**
 * Holds mutable playback position and state with no synchronization of its own.
 */
public final class StreamState {
   public m0.g_2 source;
   public long startTimeMs;
   public long endTimeMs;
   public boolean ended;
   public boolean paused;
   public int maxIndex;
   public int currentIndex;
}
