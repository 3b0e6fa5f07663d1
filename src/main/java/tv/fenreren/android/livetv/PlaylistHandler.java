/*
 * Callback that takes a playlist reader and a string, and may fail with I/O, interruption or URI
 * errors.
 */
package tv.fenreren.android.livetv;

import java.io.IOException;
import java.net.URISyntaxException;

public interface PlaylistHandler {
   void handle(PlaylistLimitReader reader, String value) throws IOException, InterruptedException, URISyntaxException;
}
