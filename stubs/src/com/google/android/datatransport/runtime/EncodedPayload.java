// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport.runtime;

import com.google.android.datatransport.Encoding;

import java.util.Arrays;

/** Bytes of an event in a named encoding. */
public final class EncodedPayload {
    private final Encoding encoding;
    private final byte[] bytes;

    public EncodedPayload(Encoding encoding, byte[] bytes) {
        // No null checks here. The library throws NullPointerException for a null encoding or null
        // bytes.
        this.encoding = encoding;
        this.bytes = bytes;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EncodedPayload && ((EncodedPayload) o).encoding.equals(encoding)
                && Arrays.equals(((EncodedPayload) o).bytes, bytes);
    }

    @Override
    public int hashCode() {
        return encoding.hashCode() * 1000003 ^ Arrays.hashCode(bytes);
    }
}
