package app.catalog;

import decodedPictures.SearchPage;

/**
 * One search or rail page with the cursor that continues it, e.g. cursor "p2" and a page of 50
 * titles; an empty cursor means no further page.
 */
public final class SearchResult {
    public final String cursor;
    public final SearchPage source;

    public SearchResult(String cursor, SearchPage source) {
        // A null cursor becomes "", the same as no further page.
        this.cursor = cursor == null ? "" : cursor;
        this.source = source;
    }
}
