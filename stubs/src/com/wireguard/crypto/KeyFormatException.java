// Stand-in for the WireGuard Android library (not served): only the members the app calls.
package com.wireguard.crypto;

/** Thrown for a key string of the wrong length or with invalid characters. */
public class KeyFormatException extends Exception {
    public KeyFormatException(String message) {
        super(message);
    }
}
