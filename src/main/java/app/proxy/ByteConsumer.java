/*
 * Callback that receives a fully read response body as bytes.
 */
package app.proxy;

import java.io.IOException;

import org.json.JSONException;

public interface ByteConsumer {

    void accept2(byte[] data) throws IOException, JSONException;
}
