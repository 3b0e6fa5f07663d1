/*
 * Immutable holder pairing a source value with a string key.
 */
package app.catalog;

public final class LabeledItem {
    public final d0.a_2 source;
    public final String key;

    public LabeledItem(d0.a_2 source, String key) {
        this.source = source;
        this.key = key;
    }
}
