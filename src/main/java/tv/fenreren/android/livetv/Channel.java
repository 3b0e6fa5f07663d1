package tv.fenreren.android.livetv;

import java.util.Objects;

/**
 * One live channel of a playlist: display name, group (category), key, stream URL and logo URL.
 * Keys look like {@code xtream:1234}, {@code direct-stream}, or the playlist's own id. Two channels
 * are equal when all five values are equal, so a favourite is removed with Collection.remove.
 * Some callers read the values as title (= name), category (= group), logoUrl (= logo) and
 * id (= key).
 */
public final class Channel {
    public final String name;
    public final String group;
    public final String key;
    public final String url;
    public final String logo;
    public final String title;
    public final String category;
    public final String logoUrl;
    public final String id;

    public Channel(String name, String group, String key, String url, String logo) {
        this.name = name;
        this.group = group;
        this.key = key;
        this.url = url;
        this.logo = logo;
        this.title = name;
        this.category = group;
        this.logoUrl = logo;
        this.id = key;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Channel)) return false;
        Channel that = (Channel) other;
        // The title, category, logoUrl and id mirrors are not compared, because they always hold
        // the same values as the five that are.
        return Objects.equals(name, that.name) && Objects.equals(group, that.group) && Objects.equals(key, that.key)
                && Objects.equals(url, that.url) && Objects.equals(logo, that.logo);
    }

    @Override
    public int hashCode() {
        // This hashes the same five values that equals compares, so a Channel behaves as an
        // element of the favourites LinkedHashSet.
        return Objects.hash(name, group, key, url, logo);
    }

    /** The searchable text, name then group, e.g. "BBC One UK | General". */
    @Override
    public String toString() {
        return name + " " + group;
    }
}
