package decodedPictures;

import java.util.ArrayList;

import media.MediaItem;

/**
 * The titles of one catalogue page and whether another page follows, e.g. 50 items with
 * hasMore true.
 */
public final class SearchPage {
    public final ArrayList<MediaItem> items;
    public final boolean hasMore;

    public SearchPage(ArrayList<MediaItem> items, boolean hasMore) {
        this.items = items == null ? new ArrayList<>() : items;
        this.hasMore = hasMore;
    }
}
