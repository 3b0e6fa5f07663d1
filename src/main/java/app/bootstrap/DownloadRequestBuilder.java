/*
 * Turns a download helper, a list of quality options and request details into a media3
 * DownloadRequest for one chosen quality. For each period, buildRequest overrides the helper's
 * track selection with the tallest video track that does not exceed the option's height limit. It
 * packs the title, ids, language, headers and an optional size estimate into the request data as
 * JSON. It then lets the helper build the request or, when there is no helper, builds a plain one
 * from a source picked by the same index. close() releases the helper and the route once, after
 * which buildRequest throws; both methods share the instance lock.
 */
package app.bootstrap;

import android.net.Uri;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.source.TrackGroupArray;

import java.util.Collections;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.common.collect.ImmutableList;

import app.proxy.DownloadRoute;

public final class DownloadRequestBuilder {
    public final DownloadHelper playback;
    /**
     * Holds an unmodifiable copy and must not be empty: every index is clamped into 0..size-1, and
     * on an empty list get(0) throws.
     */
    public final List<QualityOption> qualities;
    public final DownloadRequest request;
    public final ResolvedDownload config;
    /**
     * Not set by the constructor; when assigned, close() closes it after releasing the helper.
     */
    public DownloadRoute route;
    /**
     * Guarded by the instance lock; once true, it never returns to false.
     */
    public boolean closed;

    public DownloadRequestBuilder(DownloadHelper player, ArrayList<QualityOption> options,
                                  DownloadRequest request, ResolvedDownload config) {
        this.playback = player;
        this.qualities = Collections.unmodifiableList(new ArrayList<>(options));
        this.request = request;
        this.config = config;
        // Fails early when the configuration has no download source.
        Map headers = ((DownloadSource) config.sources.get(0)).headers;
    }

    public final synchronized androidx.media3.exoplayer.offline.DownloadRequest buildRequest(int qualityIndex,
                                   String fileName,
                                   String thumbnailUrl) throws JSONException {
        // The whole build holds the lock, so close() cannot run while a request is being built.
        if (closed) {
            throw new IllegalStateException("Quality selection expired");
        }

        if (playback != null) {
            for (int idx = 0; idx < playback.getPeriodCount(); idx++) {
                TrackSelectionParameters.Builder builder = TrackSelectionParameters.DEFAULT.buildUpon().clearVideoSizeConstraints().clearViewportSizeConstraints();

                if (!config.audioLanguage.isEmpty()) {
                    builder.setPreferredAudioLanguage(config.audioLanguage);
                }

                // The index is clamped, so with three options an index of 7 picks the last option
                // and -2 picks the first.
                QualityOption picked = qualities.get(
                        Math.max(0, Math.min(qualityIndex, qualities.size() - 1)));

                TrackGroupArray allTrackGroups = playback.getTrackGroups(idx);

                // Holds the best candidate found so far across all groups of this period; -1 means
                // none has been found.
                int bestGroup = -1;
                int bestIdx = -1;
                int bestHeight = -1;
                int bestBitrate = -1;

                for (int g = 0; g < allTrackGroups.length; g++) {
                    TrackGroup group = allTrackGroups.get(g);
                    for (int t = 0; t < group.length; t++) {
                        Format fmt = group.getFormat(t);

                        int h = fmt.height;
                        // Tracks with no known height, such as audio or text tracks, are skipped.
                        if (h <= 0) continue;
                        if (picked.maxHeight > 0 && h <= picked.maxHeight) {
                            // The taller track wins, and at equal height the higher bitrate wins;
                            // with maxHeight 720 and tracks at 1080, 720 at 2 Mb/s and 720 at 3
                            // Mb/s, the last one is chosen.
                            if (h > bestHeight || (h == bestHeight && fmt.bitrate > bestBitrate)) {
                                bestHeight = h;
                                bestBitrate = fmt.bitrate;
                                bestGroup = g;
                                bestIdx = t;
                            }
                        }
                    }
                }

                // Options without a height limit fall back to the track stored on the option, but
                // only in its own period and only when its group index is in range.
                if (bestGroup < 0 &&
                        picked.maxHeight <= 0 &&
                        idx == picked.periodIndex) {
                    int srcGroup = picked.groupIndex;
                    if (srcGroup >= 0 && srcGroup < allTrackGroups.length) {
                        bestGroup = srcGroup;
                        bestIdx = picked.trackIndex;
                    }
                }

                // When nothing matches, no override is added and the period keeps the default
                // parameters plus any audio language preference.
                if (bestGroup >= 0) {
                    TrackSelectionOverride entry = new TrackSelectionOverride(
                            allTrackGroups.get(bestGroup), bestIdx);
                    builder.addOverride(entry);
                }

                TrackSelectionParameters finalParams = builder.build();
                try {
                    if (false) {
                        throw (ExoPlaybackException) null;
                    }
                    // The helper's default selection from preparing is dropped first, so only the
                    // chosen quality is downloaded.
                    playback.clearTrackSelections(idx);
                    playback.addTrackSelection(idx, finalParams);
                } catch (ExoPlaybackException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }

        // An empty or null name is stored as Download, and a null thumbnail as an empty string.
        JSONObject meta = new JSONObject()
                .put("title", fileName != null && !fileName.isEmpty() ? fileName : "Download")
                .put("type", request.type)
                .put("imdb_id", request.imdbId)
                .put("content_id", request.contentId)
                .put("season", request.season)
                .put("episode", request.episode)
                .put("audio_language", config.audioLanguage)
                .put("requested_language", request.requestedLanguage)
                .put("provider", config.provider)
                .put("catalogue_mode", request.catalogueMode)
                .put("quality",
                        qualities.get(Math.max(0,
                                Math.min(qualityIndex, qualities.size() - 1))).label)
                .put("poster_url", thumbnailUrl != null ? thumbnailUrl : "");

        // The size estimate is best effort: any failure just leaves the key out.
        try {
            QualityOption selQ = qualities.get(
                    Math.max(0, Math.min(qualityIndex, qualities.size() - 1)));
            Object mt = null;
            if (playback != null) {
                // Null without a media source or an empty timeline.
                mt = playback.getManifest();
            }
            if (mt instanceof HlsManifest) {
                long durationMicros = ((HlsManifest) mt).mediaPlaylist.durationUs;
                if (durationMicros > 0 && selQ.bitrate > 0) {
                    // Bytes equal seconds times bits per second divided by 8; a 3600 s playlist at
                    // 2,000,000 b/s gives 900,000,000 bytes.
                    double seconds = durationMicros / 1_000_000.0;
                    long est = (long) (seconds * (double) selQ.bitrate / 8.0);
                    if (est > 0) {
                        meta.put("estimated_total_bytes", est);
                    }
                }
            }
        } catch (Exception ignored) {}

        // With a helper, the first source supplies the headers; without one, the quality index
        // picks the source, clamped the same way as the quality.
        List sources = config.sources;
        DownloadSource fallback = (DownloadSource) sources.get(playback != null
                ? 0
                : Math.max(0,
                Math.min(qualityIndex, sources.size() - 1)));

        Map headers = fallback.headers;
        // The headers are kept inside the request data, so they are stored along with the
        // download.
        meta.put("request_headers", new JSONObject(headers));
        if (!config.sessionId.isEmpty()) {
            meta.put("download_session", config.sessionId);
        }
        // The data is UTF-8 JSON, the form MediaInfo reads back.
        byte[] metaBytes = meta.toString().getBytes(StandardCharsets.UTF_8);
        if (playback != null) {
            String id = this.request.id;
            // The helper takes uri, normalized mime type and cache key from its media item, and
            // the stream keys of the selected tracks once prepared (none otherwise).
            return playback.getDownloadRequest(id, metaBytes);
        } else {
            String id = this.request.id;
            Uri uri = fallback.uri;
            // Without a helper the request has no stream keys, so the whole resource is
            // downloaded, and its id also serves as the cache key.
            String mime = MimeTypes.normalizeMimeType(fallback.mimeType);
            return new androidx.media3.exoplayer.offline.DownloadRequest.Builder(id, uri).setMimeType(mime).setStreamKeys(ImmutableList.of()).setCustomCacheKey(id).setData(metaBytes).build();
        }
    }

    public final synchronized void close() {
        // Repeated calls return at once, so the helper is released only once.
        if (closed) return;
        closed = true;
        try {
            if (playback != null) {
                playback.release();
            }
        } finally {
            // Done in finally, so the route is closed even if release throws.
            if (route != null) {
                route.close();
            }
        }
    }
}
