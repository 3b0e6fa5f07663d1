// Stand-in for Firebase encoders (not served): only the members the app calls.
package com.google.firebase.encoders;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * An ObjectEncoderContext that writes fields into a JSONObject, e.g. add(of("version"), "14")
 * gives {"version":"14"}; a null value is left out.
 */
public final class JsonObjectEncoderContext implements ObjectEncoderContext {
    public final JSONObject json = new JSONObject();

    private ObjectEncoderContext put(FieldDescriptor field, Object value) throws IOException {
        try {
            if (value != null) {
                json.put(field.getName(), value);
            }
            return this;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException {
        return put(field, value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException {
        return put(field, value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
        return put(field, value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, double value) throws IOException {
        return put(field, value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException {
        return put(field, value);
    }
}
