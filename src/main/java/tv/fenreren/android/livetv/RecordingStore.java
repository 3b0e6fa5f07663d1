/*
 * Keeps DVR recordings, each in a folder named by its id under the no-backup recordings directory,
 * with their metadata in an index.json written through AtomicFile. Save, delete and recovery hold
 * the class-wide LOCK and reread the whole index, edit the list and rewrite it. Ids must be 36
 * characters of lowercase hex or hyphens, both to survive reading and to name a folder. The Object
 * constructor lets the same type wrap a LiveTvApiClient for saveIdentity.
 */
package tv.fenreren.android.livetv;

import android.content.Context;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;

public final class RecordingStore {
    /**
     * The lock is static, so it guards the index across all instances. Methods that hold it can
     * call readIndex, which takes it again, because Java monitors are reentrant.
     */
    public static final Object LOCK = new Object();
    // Recordings directory, or the wrapped object when built through RecordingStore(Object).
    public final Object directory;

    public RecordingStore(Object root) {
        this.directory = root;
    }

    public RecordingStore(Context context) {
        // Files under getNoBackupFilesDir are excluded from Android auto backup.
        directory = new File(context.getNoBackupFilesDir(), "recordings");
        ((File) directory).mkdirs();
    }

    public ArrayList<Recording> readIndex() {
        synchronized (LOCK) {
            ArrayList<Recording> out = new ArrayList<>();
            try {
                // A missing, unreadable or malformed index, or a bad entry, stops parsing. The
                // method then returns the valid entries read so far, sorted, and never throws.
                AtomicFile file = new AtomicFile(new File((File) directory, "index.json"));
                try (FileInputStream input = file.openRead()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // The limit is checked before each append, so the buffer can pass 8 MiB by
                        // up to one 4096-byte read before it fails.
                        if (bytes.size() > 8 * 1024 * 1024) throw new IOException("Index too large");
                        bytes.write(buffer, 0, count);
                    }
                    JSONArray array = new JSONArray(bytes.toString("UTF-8"));
                    for (int index = 0; index < array.length(); index++) {
                        Recording item = Recording.fromJson(array.getJSONObject(index));
                        // Entries whose id does not match the pattern are dropped silently.
                        if (item.id.matches("[a-f0-9-]{36}")) out.add(item);
                    }
                }
            } catch (Exception ignore) {
            }
            Collections.sort(out, new ItemComparator(2));
            return out;
        }
    }

    public void saveRecording(Recording recording) throws IOException {
        synchronized (LOCK) {
            ArrayList<Recording> list = readIndex();
            Iterator<Recording> iterator = list.iterator();
            while (iterator.hasNext()) if (iterator.next().id.equals(recording.id)) iterator.remove();
            list.add(recording);
            writeIndex(list);
        }
    }

    public Recording findRecording(String id) {
        for (Recording item : readIndex()) if (item.id.equals(id)) return item;
        return null;
    }

    public long nextScheduledStart(long now) {
        // The result defaults to six hours ahead. With now = 0, a scheduled start at 2 h gives 2
        // h, and with no scheduled items the result is 6 h.
        long next = now + 6 * 60 * 60_000L;
        for (Recording item : readIndex())
            if (item.isScheduled() && item.startTime > now) next = Math.min(next, item.startTime);
        return next;
    }

    public void deleteRecording(String id) throws IOException {
        synchronized (LOCK) {
            Recording item = findRecording(id);
            // An active recording cannot be deleted. An unknown but valid id still has its folder
            // removed and the index rewritten, and an invalid id throws IllegalArgumentException.
            if (item != null && item.isRecording()) throw new IOException("Stop recording before deleting it");
            deleteRecursively(recordingFile(id));
            ArrayList<Recording> list = readIndex();
            Iterator<Recording> iterator = list.iterator();
            while (iterator.hasNext()) if (iterator.next().id.equals(id)) iterator.remove();
            writeIndex(list);
        }
    }

    public void recoverInterrupted() {
        synchronized (LOCK) {
            for (Recording item : readIndex()) {
                if (!item.isRecording()) continue;
                // The recording the running DvrService is writing is skipped; any other item still
                // marked as recording is treated as interrupted.
                if (DvrService.instance != null && item.id.equals(DvrService.instance.recordingKey)) continue;
                java.io.File[] files = recordingFile(item.id).listFiles();
                long bytes = 0;
                if (files != null) for (java.io.File file : files) if (file.isFile()) bytes += file.length();
                long durationMillis = 0;
                try {
                    // Duration is the sum of #EXTINF seconds, converted to milliseconds; 6.0 and
                    // 4.5 give 10500. A read or parse error keeps the sum reached so far.
                    try (BufferedReader input = new BufferedReader(new FileReader(new File(recordingFile(item.id), "index.m3u8")))) {
                        String line;
                        while ((line = input.readLine()) != null)
                            if (line.startsWith("#EXTINF:"))
                                durationMillis += (long) (Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
                    }
                } catch (Exception ignore) {
                }
                item.byteCount = bytes;
                item.durationMillis = durationMillis;
                // Any footage marks the item partial; zero duration marks it failed, whatever its
                // byte count.
                item.state = durationMillis > 0 ? "partial" : "failed";
                item.detail = "Recording was interrupted when the app or device stopped. Available footage has been kept.";
                try {
                    // A save error is ignored, so the remaining items are still recovered.
                    saveRecording(item);
                } catch (IOException ignore) {
                }
            }
        }
    }

    public boolean saveIdentity(String token, String deviceId) {
        // Used only when directory wraps a LiveTvApiClient; commit writes synchronously and reports
        // success.
        return ((LiveTvApiClient) directory).prefs.edit().putString("token", token).putString("device_id_v1", deviceId).commit();
    }

    /**
     * Within this class, writeIndex is called only while LOCK is held. On failure, failWrite
     * discards the temporary file, and the previous index stays in place.
     */
    public void writeIndex(ArrayList<Recording> list) throws IOException {
        AtomicFile file = new AtomicFile(new File((File) directory, "index.json"));
        FileOutputStream output = null;
        try {
            JSONArray array = new JSONArray();
            for (Recording item : list) array.put(item.toJson());
            output = file.startWrite();
            output.write(array.toString().getBytes("UTF-8"));
            file.finishWrite(output);
        } catch (Exception e) {
            if (output != null) file.failWrite(output);
            throw new IOException("Could not save recordings", e);
        }
    }

    public File recordingFile(String id) {
        // Only hex and hyphens are accepted, so an id cannot contain path separators or dots and
        // the path stays inside the directory.
        if (id == null || !id.matches("[a-f0-9-]{36}")) throw new IllegalArgumentException("Invalid recording");
        return new File((File) directory, id);
    }

    /** Names the DVR callers use: recordingDir = recordingFile, find = findRecording,
     *  save/update = saveRecording, delete = deleteRecording, loadRecordings = readIndex. */
    public File recordingDir(String id) {
        return recordingFile(id);
    }

    public Recording find(String id) {
        return findRecording(id);
    }

    public void save(Recording recording) throws IOException {
        saveRecording(recording);
    }

    public void update(Recording recording) throws IOException {
        saveRecording(recording);
    }

    public void delete(String id) throws IOException {
        deleteRecording(id);
    }

    public ArrayList<Recording> loadRecordings() {
        return readIndex();
    }

    public static void deleteRecursively(File file) throws IOException {
        // Walks depth-first, removing children before their directory so that each directory is
        // empty when deleted. A missing file is not an error, but any entry that cannot be deleted
        // throws and stops the walk.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        if (file.exists() && !file.delete()) throw new IOException("Could not delete recording files");
    }
}
