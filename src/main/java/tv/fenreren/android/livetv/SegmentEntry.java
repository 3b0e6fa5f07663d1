package tv.fenreren.android.livetv;

/**
 * One stored HLS segment of a capture, e.g. ("seg-000042.ts", 6006 ms, 1843200 bytes, no
 * discontinuity, no key, no init map). keyUri/keyIv are set for AES-128 segments and mapUri for
 * fragmented-MP4 segments; either may be null.
 */
public final class SegmentEntry {
    public final String fileName;
    /**
     * Milliseconds, e.g. 6006 for a 6.006 s segment; sizeBytes is the stored file's length.
     */
    public final long durationMs;
    public final long sizeBytes;
    public final boolean discontinuity;
    public final String keyUri;
    public final String keyIv;
    public final String mapUri;

    public SegmentEntry(String fileName, long durationMs, long sizeBytes, boolean discontinuity, String keyUri, String keyIv, String mapUri) {
        this.fileName = fileName;
        this.durationMs = durationMs;
        this.sizeBytes = sizeBytes;
        this.discontinuity = discontinuity;
        this.keyUri = keyUri;
        this.keyIv = keyIv;
        this.mapUri = mapUri;
    }
}
