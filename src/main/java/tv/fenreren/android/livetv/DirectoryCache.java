/*
 * Keeps the live category directory in a JSON file written through AtomicFile in the no-backup
 * files directory. The directory is an ordered map of category id to label, plus its source and
 * save time. fetchDirectory downloads the categories, refuses an empty result and saves it.
 * loadCachedDirectory reads the file back and yields null on any problem. The static fetchChannels
 * serves a section's channels from the catalogue cache when a recent copy exists, and otherwise
 * rebuilds them with a PlaylistTask.
 */
package tv.fenreren.android.livetv;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.ParcelReader;

public final class DirectoryCache {

    public DirectoryCache(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "live-tv-directory-v1.json"));
    }

    public final AtomicFile file;

    public static List fetchChannels(CatalogCache catalog, ChannelSection section, PlaylistCancelTracker tracker, boolean forceRefresh) throws IOException, InterruptedException, URISyntaxException {
        ChannelList2 sample = null;
        if (!section.groups.isEmpty()) {
            String key = section.cacheKey();
            // Cached section results older than 6 hours (6 × 3600000 ms) are not used.
            // forceRefresh skips the lookup entirely, leaving sample null.
            if (!forceRefresh) sample = catalog.loadSection(6 * 3600000L, section.directory.name, key);
            if (sample != null) return sample;
            // The key from cacheKey ties the stored result to the sorted group ids and the
            // filtered flag.
            return catalog.storeCatalog(section.directory.name, tracker, new PlaylistTask(2, section, tracker), key);
        }
        return Collections.emptyList();
    }

    public final CategoryGroups fetchDirectory(String playlist, PlaylistCancelTracker tracker) throws IOException, URISyntaxException, JSONException {
        CategoryGroups directory = new CategoryGroups(playlist, System.currentTimeMillis(), XtreamUtils.fetchLiveCategories(playlist, tracker));
        // This is thrown before saving, so an empty download never replaces the cached file.
        if (directory.channels.isEmpty()) throw new IOException("Empty directory");
        saveDirectory(directory);
        return directory;
    }

    public final CategoryGroups loadCachedDirectory() {
        try (FileInputStream stream = file.openRead()) {
            // The 2 MiB read limit matches the size check in saveDirectory.
            JSONObject body = new JSONObject(LiveTvApiClient.readBody(stream, 2 * 1024 * 1024));
            LinkedHashMap<String, String> groups = new LinkedHashMap<>();
            JSONArray rows = body.getJSONArray("groups");
            if (rows.length() > 2048) throw new IOException("Directory size");
            for (int index = 0; index < rows.length(); index++) {
                JSONArray row = rows.getJSONArray(index);
                String id = row.getString(0);
                ParcelReader.checkLength(128, id);
                String label = row.getString(1);
                ParcelReader.checkLength(512, label);
                groups.put(id, label);
            }
            return new CategoryGroups(body.getString("source"), body.getLong("saved"), groups);
        } catch (Exception missing) {
            return null;
        }
    }

    public final void saveDirectory(CategoryGroups directory) throws IOException, JSONException {
        JSONArray values = new JSONArray();
        // Each entry becomes a two-element [id, label] array in map order, which the load restores
        // into a LinkedHashMap.
        for (Map.Entry<String, String> entry : directory.channels.entrySet()) values.put(new JSONArray().put(entry.getKey()).put(entry.getValue()));
        byte[] bytes = new JSONObject().put("source", directory.name).put("saved", directory.version).put("groups", values).toString().getBytes(StandardCharsets.UTF_8);
        // An oversized directory removes the old file rather than leaving a stale copy, so the
        // next load returns null.
        if (bytes.length > 2 * 1024 * 1024) {
            file.delete();
            return;
        }
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(bytes);
            file.finishWrite(stream);
        } catch (Exception failure) {
            // failWrite discards the partial write and leaves the previous file in place; the
            // error still propagates to the caller.
            if (stream != null) file.failWrite(stream);
            throw failure;
        }
    }
}
