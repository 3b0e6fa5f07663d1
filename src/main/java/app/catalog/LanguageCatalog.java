package app.catalog;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import decodedPictures.SearchPage;
import media.MediaItem;

import media.ContentKind;

/**
 * The catalogue's title search and rail paging: search(MOVIE, "", "", 50, cursor) returns the page
 * at offset 50 with the cursor for the next one. It asks the content service (S3) for
 * {@code catalog/languages/v2/search?kind=movie&language=&query=&offset=50&cursor=&policy=<revision>}
 * and reads {cursor, items:[MediaItem], hasMore}; an empty query is the popular rail.
 */
public final class LanguageCatalog {
    public final Context context;

    public LanguageCatalog(Context context) {
        this.context = context;
    }

    public SearchResult search(ContentKind kind, String language, String query, int offset, String cursor) throws IOException, JSONException {
        // A negative offset is refused before any network call.
        if (offset < 0) throw new IllegalArgumentException("Negative catalogue offset");
        // Config is refreshed first so the policy revision sent matches the current config.
        if (!PlaybackApi.isConfigFresh()) PlaybackApi.refreshConfig();
        // Null language, query and cursor are sent as empty. The query is trimmed, so "  " asks
        // for the popular rail.
        String lang = language == null ? "" : language;
        // Every parameter is URL-encoded, so a query like "a&b" stays one value.
        JSONObject root = PlaybackApi.requestControl("catalog/languages/v2/search?kind=" + (kind == ContentKind.MOVIE ? "movie" : "series")
                + "&language=" + PlaybackApi.urlEncode(lang) + "&query=" + PlaybackApi.urlEncode(query == null ? "" : query.trim())
                + "&offset=" + offset + "&cursor=" + PlaybackApi.urlEncode(cursor == null ? "" : cursor)
                + "&policy=" + PlaybackApi.urlEncode(PlaybackApi.configRevision()), null, 12000L);
        JSONArray raw = root.getJSONArray("items");
        ArrayList<MediaItem> items = new ArrayList<>();
        // Titles without a valid content id are dropped, e.g. "" or "../x".
        for (int i = 0; i < raw.length(); i++) {
            MediaItem item = MediaItem.fromJson(raw.getJSONObject(i), kind);
            if (!PlaybackApi.isValidContentId(item.id)) continue;
            // A title without its own language takes the one asked for, e.g. "fr".
            if (item.language.isEmpty()) item.language = lang;
            items.add(item);
        }
        // A missing cursor or hasMore reads as "" and false, which ends the paging.
        return new SearchResult(root.optString("cursor", ""), new SearchPage(items, root.optBoolean("hasMore", false)));
    }
}
