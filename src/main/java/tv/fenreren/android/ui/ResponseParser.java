/*
 * Turns a raw response body into a list of parsed entries.
 */
package tv.fenreren.android.ui;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public interface ResponseParser {
    ArrayList parse(byte[] bytes) throws IOException, JSONException;
}
