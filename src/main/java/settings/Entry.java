package settings;

/**
 * A settings row, sorted by its key, e.g. "proxy_mode" before "subtitle_size".
 */
public final class Entry {
    public final String key;

    /**
     * The key is the only field. Null is not rejected here.
     */
    public Entry(String key) {
        this.key = key;
    }
}
