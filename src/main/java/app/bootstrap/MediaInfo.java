/*
 * Wraps a media3 Download snapshot together with display fields decoded from the JSON in its
 * request data, the form that DownloadRequestBuilder writes.
 */
package app.bootstrap;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;

public final class MediaInfo {
    public final Download source;
    public final String displayTitle;
    public final String type;
    public final String posterUrl;
    public final String audioLanguage;
    public final int season;
    public final int episode;
    public final long estimatedTotalBytes;

    public MediaInfo(Download snapshot) {
        DownloadRequest request = snapshot.request;
        this.source = snapshot;
        String type = "";
        String poster = "";
        String audio = "";
        int sea = 0;
        int ep = 0;
        String title = "";
        long bytes = 0L;
        // Invalid JSON leaves every field at its empty or zero default.
        try {
            JSONObject json = new JSONObject(
                    new String(request.data, StandardCharsets.UTF_8));
            title = json.optString("title", "");
            type = json.optString("type", "");
            json.optString("imdb_id", "");
            json.optString("quality", "");
            poster = json.optString("poster_url", "");
            audio = json.optString("audio_language", "");
            // optInt yields 0 when season or episode is absent or not numeric.
            sea = json.optInt("season");
            ep = json.optInt("episode");
            bytes = json.optLong("estimated_total_bytes", 0L);
        } catch (Exception ignored) {}
        // An empty title falls back to the request id, so displayTitle is empty only when the id
        // is.
        if (title.isEmpty()) {
            title = request.id;
        }
        this.displayTitle = title;
        this.type = type;
        this.posterUrl = poster;
        this.audioLanguage = audio;
        this.season = sea;
        this.episode = ep;
        this.estimatedTotalBytes = bytes;
    }
}
