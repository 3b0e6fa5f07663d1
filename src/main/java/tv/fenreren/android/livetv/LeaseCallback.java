/*
 * Receives a Channel, and may fail with an I/O error or an interruption.
 */
package tv.fenreren.android.livetv;

import java.io.IOException;

public interface LeaseCallback {
    void accept(Channel channel) throws IOException, InterruptedException;
}
