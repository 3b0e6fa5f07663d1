// Stand-in for Firebase encoders (not served): only the members the app calls.
package com.google.firebase.encoders;

public final class EncodingException extends RuntimeException {
    public EncodingException(String message) {
        super(message);
    }
}
