/*
 * Loads catalogue data for titles, episodes, the home rail and search, and keeps JSON responses as
 * files under the app cache directory. fetchCached lets only one request per lock stripe run at a
 * time, then hands off to loadOrFetch. loadOrFetch serves a file younger than the TTL, otherwise
 * fetches through fetchCatalog, and falls back to an older file if the fetch fails. Responses are
 * checked by validateResponse and saved through writeFile. The higher-level loaders combine the
 * PlaybackApi control endpoints with public metadata and publish early results through callbacks
 * or the home rail. A shared cancelled flag and thread interruption are checked between steps, so
 * a cancelled request stops with InterruptedIOException.
 */
package app.catalog;

import android.content.Context;
import android.util.LruCache;

import callbacks.PlaybackContext;
import app.request.ServiceSupplier;

import app.proxy.HttpFetch;

import decodedPictures.SearchPage;

import media.ContentKind;
import media.Episode;
import media.MediaItem;


import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.fenreren.android.MainActivity;

public final class CatalogRepository {
    public final Context context;
    public final Object cacheLock = new Object();
    /**
     * Holds episode lists in memory. Titles that need a lookup are keyed by cacheKey; other titles
     * are keyed by their bare id. The default sizeOf counts entries, so at most 32 lists are kept.
     */
    public final LruCache<String, List<Episode>> episodeCache = new LruCache<>(32);
    /**
     * Set once by cacheDir(). It is volatile so that the unlocked fast-path read sees a value
     * published under cacheLock.
     */
    public volatile File cacheDir;
    /**
     * While true, every checkCancelled call throws, so each later step of any request through this
     * instance stops.
     */
    public volatile boolean cancelled;
    public final ExecutorService requestPool = Executors.newFixedThreadPool(2);
    public final ExecutorService writePool = Executors.newFixedThreadPool(2);
    // Striped locks: requests for the same URL are fetched one at a time.
    public static final Object[] LOCKS = new Object[64];
    static { for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new Object(); }
    /**
     * Keeps the application context rather than the activity and starts the embed host lookup when
     * the repository is built.
     */
    public CatalogRepository(MainActivity activity) { context = activity.getApplicationContext(); EmbedHostSettings.startHostLookup(activity); }
    /**
     * Uses double-checked lazy initialisation: the volatile read skips the lock once the path is
     * set. Only the File object is created here; writeFile creates the directory on disk when it
     * is first needed.
     */
    public final File cacheDir() throws InterruptedIOException {
        checkCancelled();
        File existing = cacheDir;
        if (existing != null) return existing;
        synchronized (cacheLock) {
            checkCancelled();
            if (cacheDir == null) cacheDir = new File(context.getCacheDir(), "catalog");
            return cacheDir;
        }
    }
    /**
     * Both the flag and the thread interrupt status are checked, so interrupting a worker thread
     * also aborts its request.
     */
    public final void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Catalogue request cancelled");
        }
    }
    public final String fetchCached(long ttl, String url, String cache) throws IOException, JSONException {
        // Masking the sign bit keeps the index non-negative. For example, a hashCode of -5 becomes
        // 2147483643, and 2147483643 % 64 gives stripe 59. Different URLs that land on the same
        // stripe also wait for each other.
        int hash = url.hashCode() & Integer.MAX_VALUE;
        synchronized (LOCKS[hash % LOCKS.length]) {
            // The second check means a result that finishes after cancellation is discarded
            // instead of returned.
            checkCancelled(); String result = loadOrFetch(ttl, url, cache); checkCancelled(); return result;
        }
    }
    // Serves a fresh cache file, otherwise fetches; falls back to a stale cache file when the fetch fails.
    public final String loadOrFetch(long ttl, String url, String cache) throws IOException, JSONException {
        // A null cache name turns off disk caching for this call, so only the network is used.
        checkCancelled(); File file = cache == null ? null : new File(cacheDir(), cache);
        long now = System.currentTimeMillis();
        // ttl is in milliseconds. With ttl 300000, a file written four minutes ago is served and
        // one written six minutes ago is fetched again.
        if (file != null && file.isFile() && now - file.lastModified() <= ttl) {
            // A fresh file that fails validation falls through to a network fetch. Re-checking
            // cancellation in the catch keeps a cancellation from being swallowed.
            try { String cached = readFile(file); validateResponse(url, cached); return cached; }
            catch (Exception ignored) { checkCancelled(); }
        }
        try {
            String fresh = fetchCatalog(url); checkCancelled();
            // Empty bodies are returned but not written, so they never overwrite a usable cache
            // file.
            if (file != null && !fresh.isEmpty()) writeFile(file, fresh);
            return fresh;
        } catch (Exception error) {
            checkCancelled();
            // The stale fallback ignores the TTL. If the stale file also fails validation, that
            // error propagates instead of the original fetch error.
            if (file != null && file.isFile()) { String stale = readFile(file); validateResponse(url, stale); return stale; }
            throw error;
        }
    }
    public final MediaItem enrichTitle(MediaItem source) throws IOException, JSONException {
        // Titles that need a lookup are resolved through the control API, with the configuration
        // refreshed first if it is stale. Other titles go straight to public metadata by IMDb id.
        if (source.needsLookup) {
            if (!PlaybackApi.isConfigFresh()) PlaybackApi.refreshConfig();
            JSONObject response = PlaybackApi.requestControl("catalog/languages/v2/title?kind=" + (source.kind == ContentKind.MOVIE ? "movie" : "series") + "&id=" + PlaybackApi.urlEncode(source.id) + "&language=" + PlaybackApi.urlEncode(source.language) + "&mode=" + PlaybackApi.urlEncode(source.mode) + "&policy=" + PlaybackApi.urlEncode(PlaybackApi.configRevision()), null, 12000L);
            // When the lookup returns no titles, the caller's item is returned unchanged.
            JSONArray metas = response.getJSONArray("metas"); if (metas.length() == 0) return source;
            JSONObject raw = metas.getJSONObject(0); MediaItem item = MediaItem.fromJson(raw, source.kind);
            // These are references to the new item's own lists, so the addAll calls below fill the
            // item in place.
            ArrayList<String> cast = item.cast; ContentKind kind = item.kind; ArrayList<String> crew = item.crew, directors = item.directors;
            // Carries the user's selection state from the source onto the fetched item, since
            // fromJson builds it only from the response.
            item.mode = source.mode; item.language = source.language; item.preferredProvider = source.preferredProvider; item.needsLookup = source.needsLookup;
            if (item.imdbId.isEmpty()) item.imdbId = source.imdbId;
            if (item.audioLanguage.length() == 0)
                item.audioLanguage = source.audioLanguage;
            if (directors.isEmpty()) directors.addAll(source.directors);
            // A preferred provider that the item no longer offers is cleared, so later requests do
            // not ask for it.
            if (!item.preferredProvider.isEmpty() && !PlaybackApi.availableProviders(item).contains(item.preferredProvider)) item.preferredProvider = "";
            // Public metadata is fetched only when an IMDb id is known and either the description
            // or the crew is missing.
            if (!item.imdbId.isEmpty() && (!raw.has("description") || crew.isEmpty())) {
                String type = kind == ContentKind.MOVIE ? "movie" : "series";
                try {
                    // Series metadata expires after 300000 ms (5 minutes) and movie metadata after
                    // 3600000 ms (one hour).
                    long metaTtl = kind == ContentKind.TV ? 5 * 60000L : 60 * 60000L;
                    JSONObject metaRoot = new JSONObject(fetchCached(metaTtl, "https://v3-cinemeta.strem.io/meta/" + type + "/" + item.imdbId + ".json", "meta-" + type + "-" + item.imdbId + ".json"));
                    JSONObject meta = metaRoot.optJSONObject("meta");
                    // Ignores a response whose id, or imdb_id as a fallback, differs from the
                    // requested title.
                    if (meta != null && item.imdbId.equals(meta.optString("id", meta.optString("imdb_id")))) {
                        MediaItem stats = MediaItem.fromJson(meta, kind);
                        if (!raw.has("description"))
                            item.description = stats.description;
                        if (cast.isEmpty()) cast.addAll(stats.cast);
                        if (crew.isEmpty()) crew.addAll(stats.crew);
                        // A rating of 0 is treated as missing and replaced by the public rating.
                        if (item.imdbRating == 0) item.imdbRating = stats.imdbRating;
                    }
                } catch (Exception ignored) { checkCancelled(); }
            }
            return item;
        }
        String type = source.kind == ContentKind.MOVIE ? "movie" : "series";
        long metaTtl;
        if (source.kind == ContentKind.TV) metaTtl = 5 * 60000L; else metaTtl = 60 * 60000L;
        // In this path source.id itself is used as the IMDb id in the metadata URL and the cache
        // file name.
        JSONObject root = new JSONObject(fetchCached(metaTtl, "https://v3-cinemeta.strem.io/meta/" + type + "/" + source.id + ".json", "meta-" + type + "-" + source.id + ".json"));
        JSONObject meta = root.optJSONObject("meta"); if (meta == null) return source;
        MediaItem actual = MediaItem.fromJson(meta, source.kind);
        // The parsed item is used only if its id has IMDb form. For example, tt0111161 is
        // accepted, while anything else keeps the source item.
        return isImdbId(actual.id) ? actual : source;
    }
    /**
     * The callback can run more than once: first with cached episodes, then with the availability
     * list. The return value is the most complete list, with metadata merged in.
     */
    public final List<Episode> loadEpisodes(MediaItem media, ListCallback<Episode> callback) throws IOException, JSONException {
        String id = media.id; LruCache<String, List<Episode>> cache = episodeCache;
        if (media.needsLookup) {
            JSONObject root = PlaybackApi.requestControl("catalog/languages/v2/episodes?id=" + PlaybackApi.urlEncode(media.id) + "&language=" + PlaybackApi.urlEncode(media.language) + "&mode=" + PlaybackApi.urlEncode(media.mode) + "&preferred_provider=" + PlaybackApi.urlEncode(media.preferredProvider) + "&policy=" + PlaybackApi.urlEncode(PlaybackApi.configRevision()), null, 12000L);
            // Rejects an answer made under a different provider policy than the one currently
            // loaded.
            if (!PlaybackApi.configRevision().equals(root.optString("policy_revision"))) throw new IOException("Provider policy changed; refresh the episode list");
            // Checks that the response belongs to the requested title, language, mode and
            // provider. An absent catalogue_mode defaults to the requested mode and passes.
            if (!media.id.equals(root.getString("title_id")) || !media.language.equals(root.optString("audio_language", "")) || !media.mode.equals(root.optString("catalogue_mode", media.mode)) || !media.preferredProvider.equals(root.optString("preferred_provider", ""))) throw new IOException("Wrong episode identity");
            JSONArray episodes = root.getJSONArray("episodes"); if (episodes.length() > 30000) throw new IOException("Episode list too large");
            TreeMap<String,Episode> ordered = new TreeMap<>();
            // The zero-padded key makes the TreeMap sort by season, then episode, in numeric
            // order: "0002:00009" comes before "0002:00010". If a season and episode pair repeats,
            // the later entry replaces the earlier one.
            for(int index=0; index<episodes.length(); index++) { JSONObject item=episodes.getJSONObject(index); int season=item.getInt("season"),episode=item.getInt("episode"); if(season<1||season>1000||episode<1||episode>10000) throw new IOException("Invalid episode"); ordered.put(String.format(Locale.ROOT,"%04d:%05d",season,episode), new Episode(season,episode,item.optString("title",""),"","",PlaybackApi.buildEntryUrl(media,season,episode))); }
            // The list is cached under the composite cacheKey, so different languages, modes or
            // providers never share a list.
            List<Episode> result=new ArrayList<>(ordered.values()); cache.put(cacheKey(media),result); callback.accept(result); return result;
        }
        // Only ids in IMDb form can be looked up here. Any other id yields an empty list.
        if (!isImdbId(id)) return Collections.emptyList();
        File cacheFile = new File(cacheDir(), "show-episodes-" + id + ".json");
        List<Episode> seed = cache.get(id); if (seed == null) seed = Collections.emptyList();
        // When memory holds nothing, the list is seeded from the disk file. An unreadable or
        // missing file just leaves the seed empty.
        if (seed.isEmpty()) try { seed = parseEpisodes(new JSONArray(readFile(cacheFile)), id); } catch (Exception ignored) {}
        // The seed is shown right away. If the disk file is under five minutes old, no network
        // request follows.
        if (!seed.isEmpty()) { cache.put(id, seed); callback.accept(seed); if (cacheFile.isFile() && System.currentTimeMillis() - cacheFile.lastModified() < 5 * 60000L) return seed; }
        String responseText = fetchCached(5 * 60000L, "https://metadata.example/catalog/episodes/" + id + ".json", "availability-" + id + ".json");
        // Guards against a cached or served document for a different show.
        JSONObject root = new JSONObject(responseText); if (!id.equals(root.optString("imdb_id"))) throw new IllegalStateException("Wrong show");
        JSONArray keys = root.getJSONArray("episodes"); LinkedHashMap<String, Episode> known = new LinkedHashMap<>();
        for (Episode item : seed) known.put(item.season + ":" + item.episode, item);
        ArrayList<Episode> active = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
        // Skips non-positive numbers and duplicate pairs. A seeded episode is reused so that its
        // title and description survive; otherwise a placeholder with only an embed URL is
        // created.
        for (int index = 0; index < keys.length(); index++) { JSONArray entry = keys.getJSONArray(index); int season = entry.getInt(0), episode = entry.getInt(1); String key = season + ":" + episode; if (season <= 0 || episode <= 0 || !seen.add(key)) continue; Episode item = known.get(key); active.add(item != null ? item : new Episode(season, episode, "", "", "", embedUrl(season, episode, id))); }
        // The availability list is published before the slower metadata merge.
        Collections.sort(active, new SortComparator(0)); cache.put(id, active); callback.accept(active);
        List<Episode> metadataDone = active;
        ArrayList<Episode> descriptive = null;
        // The metadata merge is best effort: on failure the availability list is kept, or the part
        // of the merged list that was built.
        try {
            String metaText = fetchCached(5 * 60000L, "https://v3-cinemeta.strem.io/meta/series/" + id + ".json", "meta-series-" + id + ".json");
            JSONObject meta = new JSONObject(metaText).optJSONObject("meta"); JSONArray videos = meta == null ? null : meta.optJSONArray("videos");
            LinkedHashMap<String, JSONObject> videosByEpisode = new LinkedHashMap<>();
            // Keyed as "season:episode", with number used when episode is absent. A later video
            // with the same key replaces an earlier one.
            if (videos != null) for (int i = 0; i < videos.length(); i++) { JSONObject video = videos.optJSONObject(i); if (video != null) videosByEpisode.put(video.optInt("season") + ":" + video.optInt("episode", video.optInt("number")), video); }
            descriptive = new ArrayList<>();
            for (Episode item : active) {
                JSONObject video = videosByEpisode.get(item.season + ":" + item.episode);
                // Episodes with no matching video keep their current fields. Dates are cut to 10
                // characters, so "2008-01-20T02:00:00.000Z" becomes "2008-01-20".
                if (video == null) descriptive.add(item);
                else { String date = video.optString("firstAired", video.optString("released", "")); if (date.length() > 10) date = date.substring(0, 10); descriptive.add(new Episode(item.season, item.episode, video.optString("name", ""), video.optString("overview", video.optString("description", "")), date, item.url)); }
            }
            metadataDone = descriptive;
        } catch (Exception ignored) { if (descriptive != null) metadataDone = descriptive; }
        // URLs are not stored in the file; parseEpisodes rebuilds them with embedUrl when the file
        // is read back.
        cache.put(id, metadataDone); JSONArray outputArray = new JSONArray();
        for (Episode output : metadataDone) outputArray.put(new JSONObject().put("season", output.season).put("episode", output.episode).put("title", output.title).put("description", output.description).put("date", output.date));
        try { writeFile(cacheFile, outputArray.toString()); } catch (Exception ignored) {} return metadataDone;
    }
    public final ArrayList<MediaItem> loadHomePopular(ContentKind kind, PlaybackContext context) throws IOException, JSONException {
        ContentKind railKind = (ContentKind) context.kind;
        MainActivity homeActivity = (MainActivity) context.activity;
        // Each content kind has its own disk cache file. Up to 24 entries from it, filtered to
        // valid ids that have providers, are shown on the rail before any network call.
        File diskCache = new File(cacheDir(), "home-popular-" + kind.name() + ".json");
        ArrayList<MediaItem> titles = new ArrayList<>();
        try {
            JSONArray diskItems = new JSONArray(readFile(diskCache));
            for (int index = 0; index < diskItems.length() && titles.size() < 24; index++) {
                MediaItem item = MediaItem.fromJson(diskItems.getJSONObject(index), kind);
                if (PlaybackApi.isValidContentId(item.id) && PlaybackApi.hasProviders(item)) titles.add(item);
            }
        } catch (Exception ignored) {}
        if (!titles.isEmpty()) MainActivity.loadHomeRail(homeActivity, railKind, titles);
        LinkedHashMap<String, MediaItem> ordered = new LinkedHashMap<>();
        String paginationCursor = ""; int localOffset = 0;
        // Offsets run 0, 50, …, 250, so at most six pages are requested. The loop stops early once
        // 24 unique titles are gathered or no page follows.
        while (localOffset < 300 && ordered.size() < 24) {
            final int requestOffset = localOffset;
            SearchPage page;
            // The cursor returned by each page is passed to the next request.
            try { SearchResult result = new LanguageCatalog(this.context).search(kind, "", "", requestOffset, paginationCursor); paginationCursor = result.cursor; page = result.source; }
            catch (Exception error) { if (!ordered.isEmpty()) break; if (titles.isEmpty()) throw error; return titles; }
            ArrayList<MediaItem> remote = page.items;
            boolean more = page.hasMore;
            for (MediaItem item : remote) {
                // Keyed by id, so a title repeated across pages is stored once and keeps its first
                // position.
                ordered.put(item.id, item);
                if (ordered.size() >= 24) break;
            }
            // The rail is refreshed between pages only while more are expected. The final list
            // goes to the caller.
            if (!ordered.isEmpty() && ordered.size() < 24 && more) {
                MainActivity.loadHomeRail(homeActivity, railKind, new ArrayList<>(ordered.values()));
            }
            if (!more) break;
            localOffset += 50;
        }
        if (!ordered.isEmpty()) {
            JSONArray outputItems = new JSONArray();
            for (MediaItem item : ordered.values()) outputItems.put(new JSONObject().put("id", item.id).put("name", item.name).put("year", item.year).put("imdbRating", item.imdbRating).put("poster", item.poster).put("description", item.description).put("genre", item.genre).put("playback_context", item.playbackContext()));
            // Failing to write the cache does not affect the returned list.
            try { writeFile(diskCache, outputItems.toString()); } catch (Exception ignored) {}
            return new ArrayList<>(ordered.values());
        }
        return titles;
    }

    /**
     * Searches movies, then TV, and returns only the first page of each, with movies first. A null
     * or blank query returns an empty list without a request.
     */
    public final List<MediaItem> searchTitles(String rawQuery) throws IOException, JSONException {
        String query = rawQuery == null ? "" : rawQuery.trim();
        if (query.isEmpty()) return Collections.emptyList();
        ArrayList<MediaItem> titles = new ArrayList<>(); LanguageCatalog catalog = new LanguageCatalog(context);
        titles.addAll(catalog.search(ContentKind.MOVIE, "", query, 0, "").source.items);
        titles.addAll(catalog.search(ContentKind.TV, "", query, 0, "").source.items);
        return titles;
    }

    public static String fetchCatalog(String requestedUrl) throws IOException {
        // The content type is chosen by URL substrings: series, tv_imdb and episode URLs count as
        // series, and every other URL as a movie.
        String host = EmbedHostSettings.resolveEmbedUrl(requestedUrl); String contentType = requestedUrl.contains("/series/") || requestedUrl.contains("tv_imdb") || requestedUrl.contains("/catalog/episodes/") ? "vod-series" : "vod-movie";
        AdvertiserIdentity identity = new AdvertiserIdentity(requestedUrl);
        // Responses are capped at 64 MiB (1024 * 1024 * 64 bytes) and the bytes are decoded as
        // UTF-8.
        return new String(HttpFetch.fetchBytes(HttpFetch.client, host, contentType, 1024 * 1024 * 64, new ServiceSupplier(14, identity), 60000L, true), StandardCharsets.UTF_8);
    }
    public static void validateResponse(String url, String body) throws IOException, JSONException {
        // URLs containing /ids/ return plain text with one IMDb id per line. Blank lines are
        // skipped, any other line fails, and a body with no ids fails.
        if (url.contains("/ids/")) { int count = 0; try (BufferedReader reader=new BufferedReader(new StringReader(body))) { for(String read;(read=reader.readLine())!=null;){ if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Catalogue request cancelled"); read=read.trim(); if(read.isEmpty()) continue; if(isImdbId(read)) count++; else throw new IOException("Invalid availability response"); } } if(count==0) throw new IOException("Empty availability response"); return; }
        JSONObject root = new JSONObject(body);
        if (url.contains("/catalog/episodes/")) { if(!root.has("episodes")) throw new IOException("Missing episodes"); }
        else if (url.contains("/catalog/")) {
            JSONArray items = root.optJSONArray("metas"); if (items == null) throw new IOException("Missing catalogue titles");
            // Only the initial top.json catalogues must be non-empty; other catalogue pages may
            // return no titles.
            if (url.matches(".*/catalog/(movie|series)/top\\.json") && items.length() == 0) throw new IOException("Empty initial popular catalogue");
        }
        else if (url.contains("/meta/") && root.optJSONObject("meta") == null) throw new IOException("Missing title details");
    }

    /**
     * Accepts "tt" followed by one or more digits: "tt1" passes, while "tt" and "tt12a" fail.
     */
    public static boolean isImdbId(String value) { if(value==null||value.length()<3||value.charAt(0)!='t'||value.charAt(1)!='t') return false; for(int i=2;i<value.length();i++){char c=value.charAt(i); if(c<'0'||c>'9') return false;} return true; }
    /**
     * Builds the embed link from the IMDb id, season and episode, with autonext enabled.
     */
    public static String embedUrl(int season, int episode, String imdbId) { StringBuilder url=new StringBuilder("https://vidsrc.ir/embed/tv/").append(imdbId).append("/").append(season).append("/"); return url.append(episode).append("?autonext=1").toString(); }
    public static ArrayList<Episode> parseEpisodes(JSONArray rawEpisodes, String imdbId) throws JSONException {
        ArrayList<Episode> result = new ArrayList<>();
        for (int index = 0; index < rawEpisodes.length(); index++) {
            JSONObject entry = rawEpisodes.getJSONObject(index);
            int season = entry.getInt("season"), episode = entry.getInt("episode");
            // Entries with a non-positive season or episode are dropped, and URLs are rebuilt from
            // the IMDb id.
            if (season > 0 && episode > 0) result.add(new Episode(season, episode, entry.optString("title"), entry.optString("description"), entry.optString("date"), embedUrl(season, episode, imdbId)));
        }
        return result;
    }
    public static String readFile(File file) throws IOException {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] data = new byte[16 * 1024]; int total = 0;
            // The interrupt status is checked after each 16 KiB chunk. The same 64 MiB limit as
            // the network fetch applies.
            for (int read; (read = input.read(data)) != -1;) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Catalogue request cancelled");
                total += read; if (total > 1024 * 1024 * 64) throw new IOException("Catalogue cache exceeds response limit"); output.write(data, 0, read);
            }
            // Decoding happens once, after all bytes are read, so a multi-byte character split
            // across chunks is decoded correctly.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
    public static void writeFile(File file, String value) throws IOException {
        // isDirectory is re-checked after mkdirs fails, so a directory created by another thread
        // in between is not treated as an error.
        File parent=file.getParentFile(); if(parent!=null&&!parent.isDirectory()&&!parent.mkdirs()&&!parent.isDirectory()) throw new IOException("Catalog cache directory unavailable");
        // The body is written to a temporary file in the same directory and then renamed, so
        // readers see either the old file or the complete new one.
        File temporary=File.createTempFile(file.getName(),".tmp",file.getParentFile());
        try(FileOutputStream out=new FileOutputStream(temporary)){out.write(value.getBytes(StandardCharsets.UTF_8));out.flush();}
        // If the rename fails, the target is written directly and the temporary file is removed.
        if(!temporary.renameTo(file)){ try(FileOutputStream out=new FileOutputStream(file)){out.write(value.getBytes(StandardCharsets.UTF_8));} temporary.delete(); }
    }

    public static String cacheKey(MediaItem media) {
        // Example: id x, mode library, language en, no provider and revision r give
        // "x|library|en||r".
        return media.id + '|' + media.mode + '|' + media.language + '|' + media.preferredProvider + '|' + PlaybackApi.configRevision();
    }
}
