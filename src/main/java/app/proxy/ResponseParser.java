package app.proxy;

import java.io.IOException;

import org.json.JSONException;

import http.HttpClient;

public interface ResponseParser {
    /**
     * asForm selects form decoding instead of the default parse.
     */
    Object parse(HttpClient response, boolean asForm) throws IOException, JSONException;
}
