package app.catalog;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

import media.ContentKind;

/**
 * The catalogue's title search and rail paging: search(MOVIE, "", "", 50, cursor) returns the page
 * at offset 50 with the cursor for the next one.
 */
public final class LanguageCatalog {
    public final Context context;

    public LanguageCatalog(Context context) {
        this.context = context;
    }

    public SearchResult search(ContentKind kind, String language, String query, int offset, String cursor) throws IOException, JSONException {
        throw new UnsupportedOperationException("not yet: MainActivity: home, catalogue, details, search, watch history, language");
    }
}
