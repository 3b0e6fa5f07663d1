package session;

import java.io.File;
import java.io.IOException;
import tv.fenreren.android.livetv.LiveTvActivity;
import tv.fenreren.android.livetv.PlaylistCancelTracker;
import tv.fenreren.android.livetv.PlaylistHandler;

/**
 * Provider fetches and input guards for the live-TV catalogue. {@code cacheDir} is set at start;
 * downloaded documents are staged in {@code tempDir} (null = the system temp directory).
 * checkLength(512, name) fails when name is longer than 512 characters; checkValue fails on a
 * value holding a NUL character.
 */
public final class ParcelReader {
    public static File cacheDir;
    public static File tempDir;

    private ParcelReader() {
    }

    /** Fetches {@code url} (same-origin redirects only when asked) and hands the body to {@code handler}. */
    public static void fetchJson(String url, PlaylistCancelTracker tracker, boolean sameOrigin, boolean json, PlaylistHandler handler) throws IOException {
        throw new UnsupportedOperationException("not yet: Live TV: LiveTvActivity, channel import, guide, playback with a lease");
    }

    public static void checkValue(String value) throws IOException {
        if (value != null && value.indexOf('\0') >= 0) throw new IOException("Invalid provider value");
    }

    public static void checkLength(int max, String value) throws IOException {
        if (value != null && value.length() > max) throw new IOException("Provider value too long");
    }
}
