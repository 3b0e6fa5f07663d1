/*
 * Receives a downloaded response body as text and may throw I/O or JSON errors.
 */
package app.proxy;

import java.io.IOException;

import org.json.JSONException;

public interface BodyHandler {
    void handleBody(String body) throws IOException, JSONException;
}
