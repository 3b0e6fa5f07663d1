/*
 * Callback that reads or edits a JSON object and returns a result.
 */
package app.control;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonValueReader {
    Object parse(JSONObject jSONObject) throws JSONException;
}
