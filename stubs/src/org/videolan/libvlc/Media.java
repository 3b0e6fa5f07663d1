// Stand-in for LibVLC-Android 3.x (not served; the AAR is native-only): only the members the app calls.
// A renderer stand-in: the media keeps its location and options; a player fills its tracks and
// counters when it opens it. Nothing is decoded.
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
        hwDecoderEnabled = enabled;
        hwDecoderForced = enabled && force;
    }

    @Override
    public synchronized int getTrackCount() {
        return tracks.size();
    }

    @Override
    public synchronized Track getTrack(int idx) {
        return idx >= 0 && idx < tracks.size() ? tracks.get(idx) : null;
    }

    /**
     * Called by a player on opening: the elementary streams the options leave in, a video (id 0)
     * unless ":no-video", an audio (id 1) unless ":no-audio". Sizes stay 0: nothing is decoded.
     */
    synchronized void open() {
        if (opened) {
            return;
        }
        opened = true;
        if (!hasOption(":no-video")) {
            tracks.add(new VideoTrack(0, "h264", fourcc("h264"), null, null, 0, 0, 0, 0));
        }
        if (!hasOption(":no-audio")) {
            tracks.add(new AudioTrack(1, "mp4a", fourcc("mp4a"), null, null, 2, 48000));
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
        return new Stats(0, 0f, 0, 0f, 0, 0, decodedVideo, decodedAudio,
                displayedPictures, 0, playedAbuffers, 0);
    }

    @Override
    protected void onReleaseNative() {
        synchronized (this) {
            tracks.clear();
        }
    }
}
