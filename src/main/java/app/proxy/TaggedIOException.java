/*
 * IOException that wraps a cause together with a label string kept in the public label field.
 */
package app.proxy;

import java.io.IOException;

public final class TaggedIOException extends IOException {
    public final String label;
    public TaggedIOException(String label, IOException cause) { super(cause); this.label = label; }
}
