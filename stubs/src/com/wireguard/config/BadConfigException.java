// Stand-in for the WireGuard Android library (not served): only the members the app calls.
package com.wireguard.config;

/** Thrown for a wg-quick text that cannot be read, with the line at fault. */
public class BadConfigException extends Exception {
    public BadConfigException(String message) {
        super(message);
    }
}
