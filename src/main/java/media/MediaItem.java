package media;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One catalogue title (film or series), e.g. id "tt0111161", kind MOVIE, name "The Shawshank
 * Redemption", year 1994, with its poster, genres, credits and the playback context
 * (mode "library" or "audio", audio language, preferred provider) it was listed under.
 * Several callers read the same value under two names; those pairs are set together:
 * titleId = id, title = name, posterUrl = poster, genres = genre, provider = preferredProvider,
 * mediaType = kind name, mediaId = id.
 */
public final class MediaItem {
    public final String id;
    public final String titleId;
    public final ContentKind kind;
    public final String name;
    public final String title;
    public final int year;
    public final String mediaType;
    public final String mediaId;
    public String titleRef = "";
    public String poster = "";
    public String posterUrl = "";
    public String genre = "";
    public String genres = "";
    public String description = "";
    public String imdbId = "";
    public double imdbRating;
    public final ArrayList<String> cast = new ArrayList<>();
    public final ArrayList<String> crew = new ArrayList<>();
    public final ArrayList<String> directors = new ArrayList<>();
    /** Trailer video ids of a Cinemeta meta's "trailers" ([{"source":"…","type":"Trailer"}]), for the preview screen. */
    public final ArrayList<String> trailers = new ArrayList<>();
    public JSONArray sources = new JSONArray();
    public boolean needsLookup;
    public String language = "";
    public String audioLanguage = "";
    public String mode = "library";
    public String preferredProvider = "";
    public String provider = "";
    public String sourceId = "";
    public String contentId = "";

    public MediaItem(String id, ContentKind kind, String title, int year) {
        this.id = id == null ? "" : id;
        this.titleId = this.id;
        this.kind = kind;
        this.name = title == null ? "" : title;
        this.title = this.name;
        this.year = year;
        this.mediaType = kind == null ? "" : kind.name();
        this.mediaId = this.id;
        this.contentId = this.id;
    }

    /** Reads a catalogue or Cinemeta "meta" object, e.g. {"id":"tt…","name":…,"releaseInfo":"1994"}. */
    public static MediaItem fromJson(JSONObject json, ContentKind kind) {
        String id = json.optString("id", json.optString("imdb_id", ""));
        int year = json.optInt("year", 0);
        if (year <= 0) {
            String release = json.optString("releaseInfo", json.optString("year", ""));
            if (release.length() >= 4 && release.substring(0, 4).matches("\\d{4}")) year = Integer.parseInt(release.substring(0, 4));
        }
        MediaItem item = new MediaItem(id, kind, json.optString("name", json.optString("title", "")), year);
        item.setPoster(json.optString("poster", ""));
        String genre = joined(json.opt("genre"));
        if (genre.isEmpty()) genre = joined(json.opt("genres"));
        item.genre = genre;
        item.genres = genre;
        item.description = json.optString("description", "");
        item.imdbId = json.optString("imdb_id", id.startsWith("tt") ? id : "");
        item.imdbRating = json.optDouble("imdbRating", 0);
        if (Double.isNaN(item.imdbRating)) item.imdbRating = 0;
        addAll(item.cast, json.opt("cast"));
        addAll(item.crew, json.opt("writer"));
        addAll(item.crew, json.opt("crew"));
        addAll(item.directors, json.opt("director"));
        JSONArray trailers = json.optJSONArray("trailers");
        for (int i = 0; trailers != null && i < trailers.length(); i++) {
            JSONObject trailer = trailers.optJSONObject(i);
            if (trailer != null && !trailer.optString("source").isEmpty()) item.trailers.add(trailer.optString("source"));
        }
        JSONArray sources = json.optJSONArray("sources");
        if (sources != null) item.sources = sources;
        item.needsLookup = json.optBoolean("needs_lookup", false);
        item.readExtras(json);
        return item;
    }

    /** The listing context kept with the item, e.g. {"mode":"audio","audio_language":"pt-BR",…}. */
    public Object playbackContext() {
        try {
            return new JSONObject().put("mode", mode).put("language", language).put("audio_language", audioLanguage)
                    .put("preferred_provider", preferredProvider).put("title_ref", titleRef)
                    .put("needs_lookup", needsLookup).put("sources", sources);
        } catch (JSONException e) {
            return JSONObject.NULL;
        }
    }

    /** Restores the poster and the "playback_context" written by {@link #playbackContext()}. */
    public void readExtras(JSONObject json) {
        if (json == null) return;
        if (json.has("poster")) setPoster(json.optString("poster", poster));
        JSONObject context = json.optJSONObject("playback_context");
        if (context == null) return;
        mode = context.optString("mode", mode);
        language = context.optString("language", language);
        audioLanguage = context.optString("audio_language", audioLanguage);
        setPreferredProvider(context.optString("preferred_provider", preferredProvider));
        titleRef = context.optString("title_ref", titleRef);
        needsLookup = context.optBoolean("needs_lookup", needsLookup);
        JSONArray list = context.optJSONArray("sources");
        if (list != null) sources = list;
    }

    /** The credits line, e.g. "Frank Darabont · Tim Robbins, Morgan Freeman"; "" when unknown. */
    public String details() {
        StringBuilder text = new StringBuilder();
        if (!directors.isEmpty()) text.append(String.join(", ", directors));
        if (!cast.isEmpty()) {
            if (text.length() > 0) text.append("  \u2022  ");
            text.append(String.join(", ", cast.subList(0, Math.min(3, cast.size()))));
        }
        return text.toString();
    }

    /** The grid subtitle, e.g. "1994  •  8.7"; the year or rating alone when the other is missing. */
    public String getSubtitle() {
        String yearText = year > 0 ? Integer.toString(year) : "";
        String rating = imdbRating > 0 ? String.format(java.util.Locale.ROOT, "%.1f", imdbRating) : "";
        if (yearText.isEmpty()) return rating;
        return rating.isEmpty() ? yearText : yearText + "  \u2022  " + rating;
    }

    private void setPoster(String url) {
        poster = url == null ? "" : url;
        posterUrl = poster;
    }

    private void setPreferredProvider(String value) {
        preferredProvider = value == null ? "" : value;
        provider = preferredProvider;
    }

    private static String joined(Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<String> parts = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) if (!array.optString(i).isEmpty()) parts.add(array.optString(i));
            // Joined with the separator SupportUtils.localizeGenres splits on, e.g. "Action • Drama".
            return String.join(" \u2022 ", parts);
        }
        return value instanceof String ? (String) value : "";
    }

    private static void addAll(ArrayList<String> target, Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) if (!array.optString(i).isEmpty() && !target.contains(array.optString(i))) target.add(array.optString(i));
        } else if (value instanceof String && !((String) value).isEmpty()) {
            for (String part : ((String) value).split(",")) if (!part.trim().isEmpty() && !target.contains(part.trim())) target.add(part.trim());
        }
    }

    @Override
    public String toString() {
        return title + " (" + year + ")";
    }
}
