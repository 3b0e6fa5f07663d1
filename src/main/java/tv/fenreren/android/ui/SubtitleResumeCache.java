/*
 * Stores parsed subtitle cues as JSON files in an app cache folder, one file per title, season,
 * episode and language, and prunes the folder after each save. Each file holds a label and a cues
 * array of [startMs, endMs, text] triples, written through AtomicFile. Loading in SetSourceTask
 * and saving here both hold the static lock, so they do not overlap.
 */
package tv.fenreren.android.ui;

import android.app.Activity;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.diagnostics.EventFileFilter;

public final class SubtitleResumeCache {
    private static final long MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000;

    private static final long MAX_TOTAL_BYTES = 24L * 1024 * 1024;

    private static final int MAX_FILES = 40;

    public static final Object lock = new Object();

    public final File cacheDir;

    public SubtitleResumeCache(Activity activity) {
        cacheDir = new File(activity.getApplicationContext().getCacheDir(), "vod-subtitle-resume-v1");
    }

    public final File fileFor(String imdbId, String language, int season, int episode) {
        // Only an id of "tt" plus 7 to 10 digits, a language of three lowercase letters and a
        // non-negative season and episode get a path. Anything else returns null, which both
        // callers treat as no cache. Example: ("tt1234567", "eng", 1, 2) maps to
        // tt1234567-1-2-eng.json.
        if (imdbId == null || !imdbId.matches("tt[0-9]{7,10}") || language == null || !language.matches("[a-z]{3}") || season < 0 || episode < 0) {
            return null;
        }
        return new File(cacheDir, imdbId + "-" + season + "-" + episode + "-" + language + ".json");
    }

    public final void saveSubtitles(String imdbId, int season, int episode, String language, String label, List<SubtitleCue> cues) {
        synchronized (lock) {
            File file = fileFor(imdbId, language, season, episode);
            // Null or empty cue lists are not written.
            if (file == null || cues == null || cues.isEmpty()) return;
            AtomicFile atomicFile = new AtomicFile(file);
            FileOutputStream output = null;
            try {
                JSONArray array = new JSONArray();
                for (SubtitleCue cue : cues) {
                    JSONArray item = new JSONArray().put(cue.startMs).put(cue.endMs).put(cue.text);
                    array.put(item);
                }
                byte[] body = new JSONObject().put("label", label).put("cues", array).toString().getBytes(StandardCharsets.UTF_8);
                // Bodies over 4 MiB are skipped, the same size limit the loader applies.
                if (body.length > 4 * 1024 * 1024) return;
                if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) return;
                output = atomicFile.startWrite();
                output.write(body);
                atomicFile.finishWrite(output);
                // Cleared after finishWrite so the catch block does not call failWrite on a file
                // that is already committed.
                output = null;
                File[] files = cacheDir.listFiles(new EventFileFilter(6));
                if (files == null) return;
                // Newest first; drop files past the count, total size or age limits
                Arrays.sort(files, Comparator.comparingLong(new FileTimeFunction(0)).reversed());
                long total = 0;
                // total is summed from the newest file down, so once the running size passes 24
                // MiB every older file is deleted too. For example, with 41 fresh small files only
                // the oldest, index 40, goes.
                for (int i = 0; i < files.length; i++) {
                    total += files[i].length();
                    if (i >= MAX_FILES || total > MAX_TOTAL_BYTES || System.currentTimeMillis() - files[i].lastModified() > MAX_AGE_MS) files[i].delete();
                }
            } catch (Exception exception) {
                // A failure before finishWrite rolls back the partial write; a failure during
                // pruning leaves the new file in place.
                if (output != null) atomicFile.failWrite(output);
            }
        }
    }
}
