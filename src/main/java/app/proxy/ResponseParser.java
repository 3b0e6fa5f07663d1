/*
 * Declares a parse step that takes an OkHttpClient and a form flag and may fail with I/O or JSON
 * errors.
 */
package app.proxy;

import java.io.IOException;

import org.json.JSONException;

import okhttp3.OkHttpClient;

public interface ResponseParser {
    Object parse(OkHttpClient response, boolean asForm) throws IOException, JSONException;
}
