// Stand-in for the WireGuard Android library (not served): only the members the app calls.
package com.wireguard.crypto;

import java.util.Arrays;
import java.util.Base64;

/**
 * A 32-byte Curve25519 key. Its text form is 44 characters of standard Base64 ending in "=",
 * e.g. "YKHrFBmUS3vL1jAB0Hb7fOz0Ki/l4vxfkoRxG51u2ms=". Equal bytes are equal keys, so a Key
 * can index a map of peers.
 */
public final class Key {
    public static final int KEY_LENGTH = 32;
    public static final int BASE64_LENGTH = 44;

    private final byte[] key;

    private Key(byte[] key) {
        this.key = key.clone();
    }

    public static Key fromBase64(String str) throws KeyFormatException {
        if (str == null || str.length() != BASE64_LENGTH || str.charAt(BASE64_LENGTH - 1) != '=') {
            throw new KeyFormatException("Key is not " + BASE64_LENGTH + " Base64 characters");
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(str);
        } catch (IllegalArgumentException e) {
            throw new KeyFormatException("Key contains an invalid Base64 character");
        }
        if (bytes.length != KEY_LENGTH) {
            throw new KeyFormatException("Key is not " + KEY_LENGTH + " bytes");
        }
        return new Key(bytes);
    }

    public static Key fromBytes(byte[] bytes) throws KeyFormatException {
        if (bytes == null || bytes.length != KEY_LENGTH) {
            throw new KeyFormatException("Key is not " + KEY_LENGTH + " bytes");
        }
        return new Key(bytes);
    }

    public byte[] getBytes() {
        return key.clone();
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(key);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Key && Arrays.equals(key, ((Key) obj).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }

    @Override
    public String toString() {
        return toBase64();
    }
}
