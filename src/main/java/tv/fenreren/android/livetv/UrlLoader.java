/*
 * Loads channel data from some source into the given ChannelInserter; it may fail on I/O,
 * interruption or a malformed URI.
 */
package tv.fenreren.android.livetv;

import java.io.IOException;
import java.net.URISyntaxException;

public interface UrlLoader {
    void load(ChannelInserter inserter) throws IOException, InterruptedException, URISyntaxException;
}
