/*
 * Keeps a rolling HLS live buffer in dir. Each incoming segment is moved in under a
 * sequence-numbered name and added to segments, and index.m3u8 is rewritten; the oldest segments
 * are deleted once the buffer grows too long or too large. Between setRecordingDir and
 * stopRecording, each new segment and the key or map file it needs are also copied into the
 * recording directory, whose own playlist is rewritten as complete after every segment. Key and
 * map data are stored by writeAuxFile under content-hash names that segments then refer to. The
 * working methods synchronize on the recorder, and close marks later playlists as ended.
 */
package tv.fenreren.android.livetv;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class SegmentRecorder implements AutoCloseable {
  public final File dir;
  public final java.util.ArrayList<SegmentEntry> segments = new java.util.ArrayList<>(), recordedSegments = new java.util.ArrayList<>();
  public File recordingDir;
  public long durationMs, totalBytes, sequenceStart, evictedMillis;
  public boolean closed;
  /**
   * fresh skips creating the directory here; ensureDir creates it on a later call.
   */
  public SegmentRecorder(File dir, boolean fresh) {
    this.dir = dir;
    this.directory = dir;
    if (
      !fresh
    ) {
      this.ensureDir();
    }
  }
  public static void copyFile(File src, File dst)
    throws IOException {

      // Both streams are closed even when a read or write fails; data is copied in 32 KiB chunks.
      try (
        InputStream in = new java.io.FileInputStream(src);
        OutputStream out = new java.io.FileOutputStream(dst);
      ) {  byte[] b = new byte[32768];  int r;
        while ((r = in.read(b)) != -1) {
          out.write(b, 0, r);
        }
      }
    }
  public static void writePlaylist(File dir, java.util.ArrayList<SegmentEntry> items, long sequenceStart, boolean complete) {
    try {
      long maxDurationSec = 1; int version = 3; String previousKeyUri = ""; String previousMapUri = "";
      for (SegmentEntry segment : items) {
        // The target duration is the longest segment rounded up to whole seconds, at least 1: a
        // 6001 ms segment gives 7.
        maxDurationSec = Math.max(maxDurationSec, (segment.durationMs + 999) / 1000);
        // Any segment with an init map raises the playlist version to 7; otherwise it stays 3.
        if (segment.mapUri != null) version = 7;
      }
      StringBuilder b = new StringBuilder();
      b.append("#EXTM3U\n").append("#EXT-X-VERSION:").append(version).append('\n').append("#EXT-X-TARGETDURATION:").append(maxDurationSec).append('\n').append("#EXT-X-MEDIA-SEQUENCE:").append(sequenceStart).append('\n');
      for (SegmentEntry segment : items) {
        String keyUri = segment.keyUri == null ? "" : segment.keyUri; String mapUri = segment.mapUri;
        // A key tag is written whenever the key changes, and also before every encrypted segment
        // so each one carries its own IV. A switch back to no key writes METHOD=NONE once.
        if (!keyUri.equals(previousKeyUri) || !keyUri.isEmpty()) {
          b.append(keyUri.isEmpty() ? "#EXT-X-KEY:METHOD=NONE\n" : "#EXT-X-KEY:METHOD=AES-128,URI=\"" + keyUri + "\",IV=" + segment.keyIv + '\n');
          previousKeyUri = keyUri;
        }
        if (mapUri != null && !mapUri.equals(previousMapUri)) { b.append("#EXT-X-MAP:URI=\"").append(mapUri).append("\"\n"); previousMapUri = mapUri; }
        if (segment.discontinuity) b.append("#EXT-X-DISCONTINUITY\n");
        b.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n", segment.durationMs / 1000.0)).append(segment.fileName).append('\n');
      }
      if (complete) b.append("#EXT-X-ENDLIST\n");
      // AtomicFile writes to a side file and swaps it in on finishWrite, so readers see either the
      // old or the new playlist in full. On failure, failWrite discards the partial write before
      // the error is rethrown.
      AtomicFile file = new AtomicFile(new File(dir, "index.m3u8"));
      FileOutputStream out = null;
      try {
        out = file.startWrite();
        out.write(b.toString().getBytes("UTF-8"));
        file.finishWrite(out);
      } catch (IOException error) {
        if (out != null) file.failWrite(out);
        throw error;
      }
    } catch (Throwable thrown) {
      // Checked exceptions escape through sneakyThrow, so callers can receive an IOException that
      // this method does not declare.
      throw sneakyThrow(thrown);
    }
  }
  public synchronized void addSegment(File temporary, long durationMs, boolean discontinuity, String keyUri, String keyIv, String mapUri) throws IOException {
    // Space is checked before the segment is moved, so a low-storage failure leaves the temporary
    // file in place and the buffer unchanged.
    if (
      this.dir.getUsableSpace() < 256L * 1024 * 1024
    ) {
      throw new IOException(
        "Storage is low. Your recording has been saved up to this point."
      );
    }
    // Names continue from sequenceStart, which grows by one per evicted segment: with
    // sequenceStart 5 and 4 buffered segments, the next file is 00000009.ts.
    String file = String.format(
      Locale.ROOT, "%08d.ts",
      sequenceStart + this.segments.size()
    );
    File dst = new File(this.dir, file);
    if (
      !temporary.renameTo(dst)
    ) {
      throw new IOException(
        "Could not save stream segment"
      );
    }
    // Durations under 100 ms, including zero or negative ones, count as 100 ms in every total.
    long safeDuration = Math.max(100L, durationMs);
    long size = dst.length();
    SegmentEntry entry = new SegmentEntry(file, safeDuration, size, discontinuity, keyUri, keyIv, mapUri);
    this.segments.add(entry);
    this.durationMs += safeDuration;
    this.totalBytes += size;
    if (
      this.recordingDir != null
    ) {
      copyFile(dst, new File(this.recordingDir, file));
      // Key and map files are copied once per recording, the first time a segment refers to them.
      for (String auxiliary : new String[]{keyUri, mapUri}) {
        if (
          auxiliary != null &&
            !new File(this.recordingDir, auxiliary).exists()
        ) {
          copyFile(new File(this.dir, auxiliary), new File(this.recordingDir, auxiliary));
        }
      }
      this.recordedSegments.add(entry);
      // The recording playlist starts at sequence 0 and is marked complete on every write, so it
      // is a finished playlist after each segment.
      writePlaylist(this.recordingDir, this.recordedSegments, 0, true);
    }
    // Keep at most 10 minutes or 512 MiB of live buffer, but never fewer than 4 segments
    while (this.segments.size() > 3 && (this.durationMs > 10 * 60 * 1000 || this.totalBytes > 512L * 1024 * 1024)) {
      SegmentEntry removed = this.segments.remove(0);
      this.durationMs -= removed.durationMs;
      this.totalBytes -= removed.sizeBytes;
      this.evictedMillis += removed.durationMs;
      this.sequenceStart++;
      new File(this.dir, removed.fileName).delete();
      for (
        String auxiliary : new String[]{
          removed.keyUri, removed.mapUri
        }
      ) {
        // A key or map file is deleted only when no remaining segment still names it.
        if (
          auxiliary != null
        ) {
          boolean stillUsed = false;
          for (SegmentEntry remaining : this.segments) {
            if (
              auxiliary.equals(
                remaining.keyUri
              ) ||
                auxiliary.equals(
                  remaining.mapUri
                )
            ) {
              stillUsed = true;
            }
          }
          if (
            !stillUsed
          ) {
            new File(
              this.dir, auxiliary
            ).delete();
          }
        }
      }
    }
    // The live playlist carries ENDLIST only after close has set closed.
    writePlaylist(this.dir, this.segments, this.sequenceStart, this.closed);
  }
  @Override
  public synchronized void close() {
    this.closed = true;
    if (
      !this.segments.isEmpty()
    ) {
      // An empty buffer leaves any existing playlist as it was.
      writePlaylist(this.dir, this.segments, this.sequenceStart, true);
    }
  }
  public synchronized String writeAuxFile(String type, byte[] data) throws IOException {
    String file;
    try {
      // Identical data yields the same name, aux- plus 64 hex digits plus type, so the exists
      // check below writes each distinct key or map only once.
      byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(data);
      StringBuilder name = new StringBuilder("aux-");
      for (
        byte x : digest
      ) {
        name.append(String.format(Locale.ROOT, "%02x", x & 0xff));
      }
      file = name + type;
    }
    catch (Exception e) {
      throw new IOException(
        e
      );
    }
    File out = new File(
      this.dir, file
    );
    if (
      !out.exists()
    ) {
      try (java.io.FileOutputStream stream = new java.io.FileOutputStream(out)) {
        stream.write(data);
      }
    }
    return file;
  }
  public synchronized long getDurationMs() {
    return this.durationMs;
  }
  public synchronized void ensureDir() {
    try {
      if (
        !this.dir.isDirectory() &&
          !this.dir.mkdirs()
      ) {
        throw new IOException(
          "Storage unavailable"
        );
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  public synchronized File getIndexFile() {
    return new File(
      this.dir, "index.m3u8"
    );
  }
  /**
   * Returns {bytes, milliseconds} for the current recording without ending it.
   */
  public synchronized long[] sumRecordedStats() {
    long byt = 0, ms = 0;
    for (
      SegmentEntry s : this.recordedSegments
    ) {
      byt += s.sizeBytes;
      ms +=
        s.durationMs;
    }

    return new long[]{byt, ms};
  }
  public synchronized long getEvictedMillis() {
    return this.evictedMillis;
  }
  public synchronized void setRecordingDir(File destination) throws IOException {
    // A call while already recording is ignored and keeps the current destination.
    if (this.recordingDir != null) return;
    // mkdirs returns false for an existing directory, hence the isDirectory check.
    if (!destination.mkdirs() && !destination.isDirectory()) {
      throw new IOException(
        "Recording storage unavailable"
      );
    }
    this.recordingDir = destination;
    this.recordedSegments.clear();
  }
  public synchronized long[] stopRecording() {
    long bytes = 0, durationMs = 0;
    for (SegmentEntry segment : this.recordedSegments) {
      // The first value returned is the sum of sizeBytes and the second the sum of durationMs.
      bytes += segment.sizeBytes;
      durationMs +=
        segment.durationMs;
    }

    // The final playlist is written before recordingDir is cleared; with no active recording the
    // totals are 0 and nothing is written.
    if (
      this.recordingDir != null
    ) {
      writePlaylist(this.recordingDir, this.recordedSegments, 0, true);
    }
    this.recordingDir = null; this.recordedSegments.clear(); return new long[]{bytes, durationMs};
  }

  /** Names DvrService, TsCaptureWriter, DvrPlayerActivity and DvrServiceTask call: appendSegment = addSegment,
   *  storeFile = writeAuxFile, startRecording = setRecordingDir, finishRecording = stopRecording,
   *  getAvailableMillis = getDurationMs, measureUsage = sumRecordedStats, videoBytes = totalBytes. */
  public void appendSegment(File temporary, long durationMs, boolean discontinuity, String keyUri, String keyIv, String mapUri) throws IOException {
    addSegment(temporary, durationMs, discontinuity, keyUri, keyIv, mapUri);
  }

  public String storeFile(String type, byte[] data) throws IOException {
    return writeAuxFile(type, data);
  }

  public void startRecording(File destination) throws IOException {
    setRecordingDir(destination);
  }

  public long[] finishRecording() {
    return stopRecording();
  }

  public long getAvailableMillis() {
    return getDurationMs();
  }

  public long[] measureUsage() {
    return sumRecordedStats();
  }

  public synchronized long videoBytes() {
    return this.totalBytes;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

    /** The recording directory under the name CompatibilityRelay's callers use (= dir). */
    public final File directory;
}
