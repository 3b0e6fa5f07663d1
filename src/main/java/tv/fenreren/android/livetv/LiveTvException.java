package tv.fenreren.android.livetv;

import java.io.IOException;

/** Live TV I/O failure carrying a message. */
public final class LiveTvException extends IOException {
  /**
   * Being an IOException, it flows through ordinary I/O error handling.
   */
  public LiveTvException(String message) {
    super(message);
  }
}
