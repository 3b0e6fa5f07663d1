// Stand-in for androidx.webkit (not served): only the members the app calls.
package androidx.webkit;

import java.util.Objects;

/** A message posted between a page and the app: a string (TYPE_STRING) or bytes (TYPE_ARRAY_BUFFER). */
public class WebMessageCompat {
    public static final int TYPE_STRING = 0;
    public static final int TYPE_ARRAY_BUFFER = 1;

    private final int type;
    private final String data;
    private final byte[] arrayBuffer;

    public WebMessageCompat(String data) {
        this.type = TYPE_STRING;
        this.data = data;
        this.arrayBuffer = null;
    }

    public WebMessageCompat(byte[] arrayBuffer) {
        this.type = TYPE_ARRAY_BUFFER;
        this.data = null;
        this.arrayBuffer = Objects.requireNonNull(arrayBuffer).clone();
    }

    public int getType() {
        return type;
    }

    /** The string payload; null for a message that holds bytes. */
    public String getData() {
        return type == TYPE_STRING ? data : null;
    }

    public byte[] getArrayBuffer() {
        if (type != TYPE_ARRAY_BUFFER) {
            throw new IllegalStateException("Wrong data accessor type detected. ArrayBuffer expected, but got String");
        }
        return arrayBuffer.clone();
    }
}
