/*
 * IOException that wraps a cause and carries an integer code set at construction.
 */
package device.compat;

import java.io.IOException;

public final class CodedIOException extends IOException {
    public final int code;

    public CodedIOException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }
}
