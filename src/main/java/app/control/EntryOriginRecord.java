/*
 * Holds one origin label, a random UUID entry id assigned at creation, and a mutable delivered
 * flag.
 */
package app.control;

import java.util.UUID;

public final class EntryOriginRecord {
    public final String entryId = UUID.randomUUID().toString();
    public final String source;
    public boolean delivered;

    public EntryOriginRecord(String source) {
        this.source = source;
    }
}
