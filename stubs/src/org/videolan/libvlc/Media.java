// Stand-in for LibVLC-Android 3.x (not served; the AAR is native-only): only the members the app calls.
// A renderer stand-in: the media keeps its location and options; a player opening it reads the
// stream's start for its tracks (the MPEG-TS program map) and fills its counters. Nothing is decoded.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

/** A stream or file to play, e.g. new Media(libVlc, "http://host/live.ts"). */
public class Media extends VLCObject<VLCEvent> implements IMedia {
    private final ILibVLC libVlc;
    private final Uri uri;
    private final List<String> options = new ArrayList<>();
    private final List<Track> tracks = new ArrayList<>();
    private boolean hwDecoderEnabled = true;
    private boolean hwDecoderForced;
    // Counters a player adds to while it renders this media.
    int decodedVideo;
    int displayedPictures;
    int decodedAudio;
    int playedAbuffers;
    private boolean opened;
    int readBytes;

    /** A path without a scheme is a local file; "http://..." and other URLs are kept as given. */
    public Media(ILibVLC libVlc, String path) {
        this(libVlc, path.contains("://") ? Uri.parse(path) : Uri.fromFile(new java.io.File(path)));
    }

    public Media(ILibVLC libVlc, Uri uri) {
        if (libVlc == null || libVlc.isReleased()) {
            throw new IllegalStateException("LibVLC not created or released");
        }
        if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        }
        this.libVlc = libVlc;
        this.uri = uri;
    }

    ILibVLC libVlc() {
        return libVlc;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /** Adds an input option such as ":network-caching=500"; later options win over earlier ones. */
    @Override
    public synchronized void addOption(String option) {
        options.add(option);
    }

    /** The value of the last ":name=value" option, or null. */
    synchronized String getOption(String name) {
        String prefix = ":" + name + "=";
        for (int i = options.size() - 1; i >= 0; i--) {
            if (options.get(i).startsWith(prefix)) {
                return options.get(i).substring(prefix.length());
            }
        }
        return null;
    }

    synchronized boolean hasOption(String option) {
        return options.contains(option);
    }

    public synchronized List<String> getOptions() {
        return Collections.unmodifiableList(new ArrayList<>(options));
    }

    @Override
    public synchronized void setHWDecoderEnabled(boolean enabled, boolean force) {
        // This stub only records the choice. LibVLC turns it into ":codec=..." options on the
        // media.
        hwDecoderEnabled = enabled;
        hwDecoderForced = enabled && force;
    }

    /**
     * Tracks appear only once a player opens this media in this stub. In LibVLC, parsing the media
     * also fills them.
     */
    @Override
    public synchronized int getTrackCount() {
        return tracks.size();
    }

    @Override
    public synchronized Track getTrack(int idx) {
        return idx >= 0 && idx < tracks.size() ? tracks.get(idx) : null;
    }

    /**
     * Called by a player on opening: reads the stream's start (a file, or an http(s) URL with 10 s
     * timeouts; of an HLS playlist, its first entry) up to its MPEG-TS program map and takes the
     * elementary streams it lists that the options leave in, e.g. stream type 0x1B a video "h264"
     * and 0x0F an audio "mp4a" (":no-video", ":no-audio" leave them out); the track id is the
     * stream's PID. False when the stream can't be read or shows no program map in its first MiB.
     * Sizes stay 0: nothing is decoded.
     */
    synchronized boolean open() {
        if (!opened) {
            try {
                opened = readProgramMap(uri.toString(), 3);
            } catch (java.io.IOException | RuntimeException unreadable) {
                // No stream, or not MPEG-TS: the player reports an error.
            }
        }
        return opened;
    }

    private boolean readProgramMap(String location, int depth) throws java.io.IOException {
        try (java.io.DataInputStream in = new java.io.DataInputStream(location.startsWith("file:")
                ? new java.io.FileInputStream(Uri.parse(location).getPath()) : connect(location))) {
            byte[] packet = new byte[188];
            in.readFully(packet, 0, 7);
            if (depth > 0 && new String(packet, 0, 7, java.nio.charset.StandardCharsets.US_ASCII).equals("#EXTM3U")) {
                for (String line : new String(in.readNBytes(1 << 20), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        return readProgramMap(java.net.URI.create(location).resolve(line.trim()).toString(), depth - 1);
                    }
                }
                return false;
            }
            in.readFully(packet, 7, packet.length - 7);
            int pmtPid = -1;
            for (readBytes = packet.length; readBytes < 1 << 20; readBytes += packet.length, in.readFully(packet)) {
                if (packet[0] != 0x47 || (packet[1] & 0x40) == 0) {
                    continue;
                }
                int pid = (packet[1] & 0x1F) << 8 | packet[2] & 0xFF;
                int at = 4 + ((packet[3] & 0x20) != 0 ? 1 + (packet[4] & 0xFF) : 0);
                at += 1 + (packet[at] & 0xFF);
                if (pid == 0 && pmtPid < 0) {
                    pmtPid = (packet[at + 10] & 0x1F) << 8 | packet[at + 11] & 0xFF;
                } else if (pid == pmtPid && packet[at] == 2) {
                    int end = at + 3 + ((packet[at + 1] & 0x0F) << 8 | packet[at + 2] & 0xFF) - 4;
                    for (int i = at + 12 + ((packet[at + 10] & 0x0F) << 8 | packet[at + 11] & 0xFF); i + 5 <= end;
                            i += 5 + ((packet[i + 3] & 0x0F) << 8 | packet[i + 4] & 0xFF)) {
                        addTrack(packet[i] & 0xFF, (packet[i + 1] & 0x1F) << 8 | packet[i + 2] & 0xFF);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private java.io.InputStream connect(String location) throws java.io.IOException {
        java.net.URLConnection connection = new java.net.URL(location).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        String agent = getOption("http-user-agent");
        if (agent != null) {
            connection.setRequestProperty("User-Agent", agent);
        }
        return connection.getInputStream();
    }

    /** The tracks of the TS stream types VLC plays: H.264, HEVC, MPEG video; AAC, MPEG, AC-3 audio. */
    private void addTrack(int streamType, int pid) {
        String video = streamType == 0x1B ? "h264" : streamType == 0x24 ? "hevc" : streamType == 0x02 ? "mpgv" : null;
        String audio = streamType == 0x0F ? "mp4a" : streamType == 0x03 || streamType == 0x04 ? "mpga" : streamType == 0x81 ? "a52 " : null;
        if (video != null && !hasOption(":no-video")) {
            tracks.add(new VideoTrack(pid, video, fourcc(video), null, null, 0, 0, 0, 0));
        } else if (audio != null && !hasOption(":no-audio")) {
            tracks.add(new AudioTrack(pid, audio.trim(), fourcc(audio), null, null, 2, 48000));
        }
    }

    static int fourcc(String code) {
        int value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | (i < code.length() ? code.charAt(i) & 0xFF : ' ');
        }
        return value;
    }

    @Override
    public synchronized Stats getStats() {
        if (!opened) {
            return null;
        }
        // Every rate, loss and late-picture figure is 0 in this stub. LibVLC reports these from
        // its decoders and outputs.
        return new Stats(readBytes, 0f, readBytes, 0f, 0, 0, decodedVideo, decodedAudio,
                displayedPictures, 0, playedAbuffers, 0);
    }

    @Override
    protected void onReleaseNative() {
        synchronized (this) {
            // Release only drops the tracks in this stub, whereas LibVLC frees the native media.
            tracks.clear();
        }
    }
}
