/*
 * Loads IPTV channel lists and serves several small callbacks, with kind choosing what the two
 * untyped fields hold. load with kind 2 fetches an Xtream category section, either in one request
 * or through a two-thread pool that feeds a bounded queue. Any other kind treats first as a
 * playlist address: it tries the Xtream player API and falls back to fetching the address through
 * a kind-7 task, whose handle parses M3U text line by line and passes each Channel to the
 * callback. A PlaylistCancelTracker is checked throughout, and onError, onSelected and
 * onNewVideoLayout forward UI and video events.
 */
package tv.fenreren.android.livetv;

import android.widget.Button;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.interfaces.IVLCVout;

public final class PlaylistTask implements IVLCVout.OnNewVideoLayoutListener, LeaseCallback, t2.SelectionListener, UrlLoader, PlaylistHandler {
    public final int kind;
    public final Object first;
    public final Object second;

    public PlaylistTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void accept(Channel channel) throws InterruptedException {
        ArrayBlockingQueue queue = (ArrayBlockingQueue) this.first;
        PlaylistCancelTracker token = (PlaylistCancelTracker) this.second;
        // With first as the queue and second as the cancel token, the offer is retried every 100
        // ms. A full queue blocks the producer, but checkCancelled still runs between attempts, so
        // a cancelled load is not left waiting indefinitely.
        while (!queue.offer(channel, 100L, TimeUnit.MILLISECONDS)) {
            token.checkCancelled();
        }
    }

    @Override
    public void load(ChannelInserter callback) throws IOException, InterruptedException, URISyntaxException {
        try {
            switch (this.kind) {
                case 2: {
                    ChannelSection request = (ChannelSection) this.first;
                    PlaylistCancelTracker token = (PlaylistCancelTracker) this.second;
                    String baseUrl = request.directory.name;
                    LinkedHashMap categories = request.groups;
                    boolean includeAll = request.filtered;
                    String streamsUrl = XtreamUtils.buildPlayerApiUrl(baseUrl) + "&action=get_live_streams";
                    // Four strategies. If filtered is false and more than four categories are
                    // chosen, one request fetches every live stream with mode 0. If filtered is
                    // true, the same request uses mode 1. With exactly one category, the request
                    // is narrowed by its category_id and uses mode 2. Otherwise each category is
                    // fetched on its own.
                    if (!includeAll && categories.size() > 4) {
                        session.ParcelReader.fetchJson(streamsUrl, token, true, true, new PlaylistRequestTask(baseUrl, categories, token, callback, 0));
                    } else if (includeAll) {
                        session.ParcelReader.fetchJson(streamsUrl, token, true, true, new PlaylistRequestTask(baseUrl, categories, token, callback, 1));
                    } else if (categories.size() == 1) {
                        Map.Entry entry = (Map.Entry) categories.entrySet().iterator().next();
                        session.ParcelReader.fetchJson(streamsUrl + "&category_id=" + XtreamUtils.urlEncode((String) entry.getKey()),
                                token, true, true, new PlaylistRequestTask(baseUrl, categories, token, callback, 2));
                    } else {
                        // a few categories: fetch them in parallel and hand the channels over as they arrive
                        ExecutorService service = Executors.newFixedThreadPool(2);
                        // A capacity of 128 makes the workers wait in accept once this thread
                        // falls behind.
                        ArrayBlockingQueue queue = new ArrayBlockingQueue<>(128);
                        // One count per category. With an empty map the count starts at zero, the
                        // loop below never runs and no channel is produced.
                        CountDownLatch latch = new CountDownLatch(categories.size());
                        AtomicReference failure = new AtomicReference<>();
                        try {
                            try {
                                for (Object item : categories.entrySet()) {
                                    Map.Entry entry = (Map.Entry) item;
                                    String key = (String) entry.getKey();
                                    String value = (String) entry.getValue();
                                    service.execute(new CategoryFetchTask(token, key, value, streamsUrl, baseUrl, queue, failure, latch));
                                }
                                // Drains until every category has counted down and the queue is
                                // empty. The 100 ms poll timeout means cancellation and any stored
                                // worker failure are checked between polls, while the callback
                                // runs on this thread.
                                while (latch.getCount() > 0L || !queue.isEmpty()) {
                                    token.checkCancelled();
                                    if (failure.get() != null) {
                                        throw (Exception) failure.get();
                                    }
                                    Channel channel = (Channel) queue.poll(100L, TimeUnit.MILLISECONDS);
                                    if (channel != null) {
                                        callback.accept(channel);
                                    }
                                }
                                // A failure stored after the last poll would otherwise be lost
                                // once the loop condition turns false.
                                if (failure.get() != null) {
                                    throw (Exception) failure.get();
                                }
                            } catch (Exception e) {
                                // Marks the shared token cancelled so that workers holding it can
                                // stop, then rethrows.
                                token.cancel();
                                throw e;
                            }
                        } finally {
                            // Runs on success and on failure alike, and attempts to interrupt any
                            // worker that is still running.
                            service.shutdownNow();
                        }
                    }
                    return;
                }
                default: {
                    String url = (String) this.first;
                    PlaylistCancelTracker token = (PlaylistCancelTracker) this.second;
                    Pattern pattern = PlaylistParser.ATTRIBUTE_PATTERN;
                    // For an Xtream-style address, the player_api.php URL is built from the
                    // credentials parsed out of that address.
                    if (XtreamUtils.isXtreamUrl(url)) {
                        HashMap params = XtreamUtils.parseCredentials(url);
                        String apiUrl = XtreamUtils.baseUrl(url) + "player_api.php?username="
                                + XtreamUtils.urlEncode((String) params.get("username")) + "&password="
                                + XtreamUtils.urlEncode((String) params.get("password"));
                        boolean apiAvailable = true;
                        try {
                            // A probe of the bare API URL. Only status 404 or 405 is taken to mean
                            // there is no API; any other failure aborts the load.
                            session.ParcelReader.fetchJson(apiUrl, token, true, true, new eventstore.TransportBridge(5));
                        } catch (IOException e) {
                            int status;
                            if (e instanceof app.proxy.HttpStatusException2) {
                                status = ((app.proxy.HttpStatusException2) e).statusCode;
                            } else {
                                status = HttpErrors.statusCodeOf(e);
                            }
                            if (status != 404 && status != 405) {
                                throw e;
                            }
                            // no player API: load the address as a plain playlist
                            apiAvailable = false;
                        }
                        // The categories request fills categoryNames, and that map is then handed
                        // to the streams request along with mode 2.
                        if (apiAvailable) {
                            LinkedHashMap categoryNames = new LinkedHashMap<>();
                            session.ParcelReader.fetchJson(apiUrl + "&action=get_live_categories", token, true, true,
                                    new MultiListener(6, categoryNames));
                            session.ParcelReader.fetchJson(apiUrl + "&action=get_live_streams", token, true,
                                    true, new PlaylistRequestTask(url, categoryNames, token, callback, 2));
                            return;
                        }
                    }
                    // Non-Xtream addresses, and Xtream ones without an API, are fetched as raw
                    // text. The kind-7 task carries the token in first and the callback in second,
                    // which is exactly what handle reads.
                    session.ParcelReader.fetchJson(url, token, false, false, new PlaylistTask(7, token, callback));
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions, including a failure stored by a category worker, leave through
            // sneakyThrow unchanged.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void handle(PlaylistLimitReader body, String url) throws IOException, InterruptedException {
        PlaylistCancelTracker token = (PlaylistCancelTracker) this.first;
        LeaseCallback callback = (LeaseCallback) this.second;
        BufferedReader reader = new BufferedReader(body, 8192);
        String header;
        // skip leading blank lines
        for (header = reader.readLine(); header != null && header.trim().isEmpty(); header = reader.readLine()) {
        }
        // The first non-blank line must start with #EXTM3U once a leading byte-order mark and
        // surrounding spaces are removed. An empty body also fails here.
        if (header == null || !header.replace("\ufeff", "").trim().startsWith("#EXTM3U")) {
            throw new IOException("Not an M3U playlist");
        }
        // Values read from #EXTINF and #EXTGRP lines persist until the next address line uses
        // them, and are then reset.
        String name = "";
        String logo = "";
        String tvgId = "";
        String group = "";
        int count = 0;
        while (true) {
            String rawLine = reader.readLine();
            if (rawLine == null) {
                // A playlist with no usable entry is an error rather than an empty list.
                if (count == 0) {
                    throw new IOException("No supported channels in playlist");
                }
                return;
            }
            // Checked once per line, so a very large playlist can be stopped partway through.
            token.checkCancelled();
            String line = rawLine.trim();
            // HLS tags: the address is a stream, not a channel list
            if (line.startsWith("#EXT-X-TARGETDURATION:") || line.startsWith("#EXT-X-STREAM-INF:")) {
                // Media-playlist or master-playlist tags end parsing. The code after the loop then
                // chooses between a single direct-stream channel and an error.
                break;
            }
            if (line.startsWith("#EXTINF:")) {
                // the title follows the first comma outside quoted attribute values
                int comma = 0;
                // Example: in #EXTINF:-1 tvg-name="A, B",News One the quoted comma is skipped and
                // the scan stops at the comma before News One, which becomes the name.
                boolean quoted = false;
                while (true) {
                    if (comma >= line.length()) {
                        comma = -1;
                        break;
                    }
                    char c = line.charAt(comma);
                    if (c == '"') {
                        quoted = !quoted;
                    } else if (c == ',' && !quoted) {
                        break;
                    }
                    comma++;
                }
                // Without such a comma the name is empty and the whole line is searched for
                // attributes.
                if (comma < 0) {
                    name = "";
                } else {
                    name = line.substring(comma + 1).trim();
                }
                Pattern pattern = PlaylistParser.ATTRIBUTE_PATTERN;
                if (comma >= 0) {
                    // Cutting at the comma keeps a title that contains key="value" text from being
                    // read as attributes.
                    line = line.substring(0, comma);
                }
                Matcher matcher = pattern.matcher(line);
                // Each #EXTINF starts from an empty logo, id and group, so an #EXTGRP seen before
                // it is dropped and only one after it applies.
                logo = "";
                tvgId = "";
                group = "";
                while (matcher.find()) {
                    String value = matcher.group(2);
                    String key = matcher.group(1);
                    switch (key) {
                        case "tvg-id":
                            tvgId = value;
                            break;
                        case "group-title":
                            group = value;
                            break;
                        case "tvg-logo":
                            logo = value;
                            break;
                        default:
                            break;
                    }
                }
                continue;
            }
            if (line.startsWith("#EXTGRP:")) {
                // 8 is the length of "#EXTGRP:", so only the group text remains, and it replaces
                // any group-title read before it.
                group = line.substring(8).trim();
                continue;
            }
            // Any other non-blank line that is not a comment is taken as a stream address.
            if (!line.isEmpty() && !line.startsWith("#")) {
                entry: {
                    String streamUrl;
                    try {
                        // A relative address is resolved against the playlist URL. A numeric host
                        // may then be swapped for the playlist's public domain before the address
                        // is validated. A malformed or refused address skips only this entry, and
                        // the pending name and attributes are still cleared below.
                        URL base = new URL(url);
                        streamUrl = PlaylistDomainPolicy.resolveStreamUrl(url, new URL(base, line).toString());
                        PlaylistParser.validateStreamUrl(streamUrl);
                    } catch (IOException e) {
                        // unusable address: skip this entry
                        break entry;
                    }
                    // Only accepted entries are counted, and the 100001st one aborts the whole
                    // load.
                    if (++count > 100000) {
                        throw new IOException("Too many channels");
                    }
                    if (name.isEmpty()) {
                        // An unnamed entry is numbered by its position among accepted entries, so
                        // the third becomes "Channel 3".
                        name = "Channel " + count;
                    }
                    // Logos are resolved and checked the same way, but a bad logo is dropped while
                    // the channel is kept.
                    if (!logo.isEmpty()) {
                        try {
                            URL base = new URL(url);
                            logo = PlaylistDomainPolicy.resolveStreamUrl(url, new URL(base, logo).toString());
                            PlaylistParser.validateStreamUrl(logo);
                        } catch (IOException e) {
                            logo = "";
                        }
                    }
                    // A tvg-id gives the key "id:" followed by that id. Otherwise group and name
                    // are joined by a newline, so group "News" and name "One" give "News\nOne".
                    String id = tvgId.isEmpty() ? group + "\n" + name : "id:".concat(tvgId);
                    callback.accept(new Channel(name, group, id, streamUrl, logo));
                }
                name = "";
                logo = "";
                tvgId = "";
                group = "";
            }
        }
        // HLS tags that appear after channels have already been emitted are refused.
        if (count != 0) {
            throw new IOException("Mixed HLS and channel playlist");
        }
        // A pure HLS playlist becomes a single channel that plays the playlist address itself.
        callback.accept(new Channel("Live channel", "", "direct-stream", url, ""));
    }

    public void onError(Exception e) {
        // Kind 0 pairs the activity with a CompatibilityRelay; every other kind carries a string
        // for the load-error handler.
        switch (this.kind) {
            case 0:
                LiveTvActivity.handleRelayError((LiveTvActivity) this.first, (CompatibilityRelay) this.second, e);
                return;
            default:
                LiveTvActivity.handleLoadError((LiveTvActivity) this.first, (String) this.second, e);
                return;
        }
    }

    @Override
    public void onSelected(int value) {
        LiveTvActivity.handleButtonValue((LiveTvActivity) this.first, (Button) this.second, value);
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        LiveVlcPlayer video = (LiveVlcPlayer) this.first;
        Object owner = this.second;
        // Layouts from a released player, or from a vout that is no longer the active one, are
        // ignored, so a late callback from an old surface cannot overwrite the current geometry.
        if (!video.released && video.activeVout == owner) {
            // Computed before the fields are overwritten, and only size fields count, so a change
            // in aspect alone sends no notice.
            boolean changed = !(video.videoWidth == width && video.videoHeight == height
                    && video.visibleWidth == visibleWidth && video.visibleHeight == visibleHeight);
            video.videoWidth = width;
            video.videoHeight = height;
            video.visibleWidth = visibleWidth;
            video.visibleHeight = visibleHeight;
            // The pixel aspect is sarNum/sarDen, so 16 and 11 give about 1.4545. It falls back to
            // 1 when sarDen is zero or less.
            video.videoGeometry = new androidx.media3.common.VideoSize(visibleWidth, visibleHeight, sarDen > 0 ? (float) sarNum / sarDen : 1.0F);
            video.updateVideoLayout();
            if (video.notifyResize && changed) {
                // The resize notice is posted to the handler rather than run here, and only when
                // notifyResize is set and the size really changed.
                video.handler.post(new PlayerRunnable(video, 2));
            }
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
