// Stand-in for Firebase encoders (not served): only the members the app calls.
package com.google.firebase.encoders;

import java.io.IOException;

/** Writes the fields of one value type to a context. */
public interface ObjectEncoder<T> {
    void encode(T obj, ObjectEncoderContext context) throws IOException;
}
