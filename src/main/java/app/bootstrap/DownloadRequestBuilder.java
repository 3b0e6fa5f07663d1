package app.bootstrap;

import android.net.Uri;

import b1.t1_2;
import b1.y0_2;

import c0.l0_2;
import c0.s_2;
import c0.u1_2;
import c0.w1_2;
import c0.x1_2;

import e1.r_2;

import j$.util.DesugarCollections;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import t4.e0_2;
import t4.g0_2;
import t4.w0_2;

import app.proxy.DownloadRoute;
import z0.e_2;

public final class DownloadRequestBuilder {
    public final e_2 playback;
    public final List<QualityOption> qualities;
    public final DownloadRequest request;
    public final y0_2 config;
    public DownloadRoute route;
    public boolean closed;

    public DownloadRequestBuilder(e_2 player, ArrayList<QualityOption> options,
                                  DownloadRequest request, y0_2 config) {
        this.playback = player;
        // The options are copied, so later changes to the caller's list do not affect this
        // builder.
        this.qualities = DesugarCollections.unmodifiableList(new ArrayList<>(options));
        this.request = request;
        this.config = config;
        // Fails early when the configuration has no download source.
        Map headers = ((DownloadSource) ((List) config.x).get(0)).headers;
    }

    public final z0.m buildRequest(int qualityIndex,
                                   String fileName,
                                   String thumbnailUrl) throws JSONException {
        // Only the closed check holds the lock, so close() can run while a request is being built.
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("Quality selection expired");
            }
        }

        if (playback != null) {
            for (int idx = 0; idx < playback.c(); idx++) {
                playback.b();
                Object preparedSource = playback.e.v_3;
                w1_2 builder = x1_2.w.a().g().d();

                if (!((String) config.w_2).isEmpty()) {
                    builder.l((String) config.w_2);
                }

                // The index is clamped to the valid range; an empty options list still throws.
                QualityOption picked = qualities.get(
                        Math.max(0, Math.min(qualityIndex, qualities.size() - 1)));

                playback.b();
                t1_2 allTrackGroups = playback.m[idx];

                int bestGroup = -1;
                int bestIdx = -1;
                int bestHeight = -1;
                int bestBitrate = -1;

                for (int g = 0; g < allTrackGroups.a; g++) {
                    c0.t1_2 group = allTrackGroups.a(g);
                    for (int t = 0; t < group.a; t++) {
                        s_2 fmt = group.d[t];

                        int h = fmt.v;
                        // Tracks with no known height are never chosen by height.
                        if (h <= 0) continue;
                        if (picked.maxHeight > 0 && h <= picked.maxHeight) {
                            // The tallest track within the limit wins, with a higher bitrate
                            // breaking ties.
                            if (h > bestHeight || (h == bestHeight && fmt.j > bestBitrate)) {
                                bestHeight = h;
                                bestBitrate = fmt.j;
                                bestGroup = g;
                                bestIdx = t;
                            }
                        }
                    }
                }

                // Without a height limit, the option's own group and track are used, only for its
                // period.
                if (bestGroup < 0 &&
                        picked.maxHeight <= 0 &&
                        idx == picked.periodIndex) {
                    int srcGroup = picked.groupIndex;
                    if (srcGroup >= 0 && srcGroup < allTrackGroups.a) {
                        bestGroup = srcGroup;
                        bestIdx = picked.trackIndex;
                    }
                }

                if (bestGroup >= 0) {
                    u1_2 entry = new u1_2(
                            allTrackGroups.a(bestGroup), bestIdx);
                    builder.a(entry);
                }

                e_2 p = playback;
                x1_2 finalParams = builder.b();
                try {
                    if (false) {
                        throw (m0.m) null;
                    }
                    p.b();
                    r_2 ctrl = p.d;
                    // The base parameters are applied first, then each override in turn, with the
                    // period re-selected after each.
                    ctrl.c(finalParams);
                    p.e(idx);

                    e0_2 overrides = ((g0_2) finalParams.t.values()).listIterator(0);
                    while (overrides.hasNext()) {
                        u1_2 te = (u1_2) overrides.next();
                        ctrl.c(
                                finalParams.a()
                                        .j(te)
                                        .b());
                        p.e(idx);
                    }
                } catch (m0.m ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }

        JSONObject meta = new JSONObject()
                .put("title", fileName != null && !fileName.isEmpty() ? fileName : "Download")
                .put("type", request.type)
                .put("imdb_id", request.imdbId)
                .put("content_id", request.contentId)
                .put("season", request.season)
                .put("episode", request.episode)
                .put("audio_language", (String) config.w_2)
                .put("requested_language", request.requestedLanguage)
                .put("provider", (String) config.v_3)
                .put("catalogue_mode", request.catalogueMode)
                .put("quality",
                        qualities.get(Math.max(0,
                                Math.min(qualityIndex, qualities.size() - 1))).label)
                .put("poster_url", thumbnailUrl != null ? thumbnailUrl : "");

        try {
            QualityOption selQ = qualities.get(
                    Math.max(0, Math.min(qualityIndex, qualities.size() - 1)));
            Object mt = null;
            if (playback != null && playback.c != 0) {
                f0.b_2.k(playback.c != 0);
                f0.b_2.k(playback.i);
                if (playback.l.B.o() > 0) {
                    mt = playback.l.B.m(0, playback.h, 0L).d;
                }
            }
            if (mt instanceof t0.i_2) {
                long durationMicros = ((t0.i_2) mt).a.u;
                if (durationMicros > 0 && selQ.bitrate > 0) {
                    double seconds = durationMicros / 1_000_000.0;
                    // Bytes equal seconds times bits per second divided by 8; for example, 600 s
                    // at 4,000,000 bit/s gives 300,000,000.
                    long est = (long) (seconds * (double) selQ.bitrate / 8.0);
                    if (est > 0) {
                        meta.put("estimated_total_bytes", est);
                    }
                }
            }
        } catch (Exception ignored) {}

        List sources = (List) config.x;
        // With a player the first source is used; without one the clamped quality index picks the
        // source.
        DownloadSource fallback = (DownloadSource) sources.get(playback != null
                ? 0
                : Math.max(0,
                Math.min(qualityIndex, sources.size() - 1)));

        Map headers = fallback.headers;
        meta.put("request_headers", new JSONObject(headers));
        if (!((String) config.y).isEmpty()) {
            meta.put("download_session", (String) config.y);
        }
        byte[] metaBytes = meta.toString().getBytes(StandardCharsets.UTF_8);
        List safetyData = null;
        if (playback != null) {
            String id = this.request.id;
            Uri u = playback.a.a;
            String mime = l0_2.p(
                    playback.a.b);
            String cacheKey = playback.a.d;
            // Stream keys are gathered only when the player state is 2; otherwise the list stays
            // empty.
            if (playback.c == 2) {
                playback.b();
                ArrayList<Object> flatList = new ArrayList<>();
                ArrayList<Object> tmp = new ArrayList<>();
                for (int a = 0; a < playback.o.length; a++) {
                    tmp.clear();
                    for (int b = 0; b < playback.o[a].length; b++) {
                        tmp.addAll(playback.o[a][b]);
                    }
                    flatList.addAll(
                            playback.l.D[a].i(tmp));
                }
                safetyData = flatList;
            }

            if (safetyData == null) {
                safetyData = w0_2.y;
            }

            return new z0.m(id, u, mime, safetyData, null, cacheKey, metaBytes, null, null);
        } else {
            String id = this.request.id;
            Uri uri = fallback.uri;
            String mime = l0_2.p(fallback.mimeType);
            String id3 = this.request.id;
            // Without a player, the request id also serves as the cache key.
            return new z0.m(id, uri, mime, w0_2.y, null, id3, metaBytes, null, null);
        }
    }

    public final synchronized void close() {
        // Running close twice does nothing; the route is closed even if releasing the player
        // throws.
        if (closed) return;
        closed = true;
        try {
            if (playback != null) {
                playback.d();
            }
        } finally {
            if (route != null) {
                route.close();
            }
        }
    }
}
