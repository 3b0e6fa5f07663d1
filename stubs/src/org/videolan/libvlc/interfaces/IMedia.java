// Stand-in for LibVLC-Android 3.x (not served; the AAR is native-only): only the members the app calls.
package org.videolan.libvlc.interfaces;

import android.net.Uri;

import org.videolan.libvlc.VLCEvent;

/** A media (a stream or file) with its elementary-stream tracks and playback statistics. */
public interface IMedia extends IVLCObject<VLCEvent> {

    /** One elementary stream; type is a Track.Type constant, fourcc the codec code. */
    abstract class Track {
        public static final class Type {
            public static final int Unknown = -1;
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;

            private Type() {
            }
        }

        public final int type;
        public final int id;
        public final String codec;
        public final int fourcc;
        public final String language;
        public final String description;

        protected Track(int type, int id, String codec, int fourcc, String language, String description) {
            this.type = type;
            this.id = id;
            this.codec = codec;
            this.fourcc = fourcc;
            this.language = language;
            this.description = description;
        }
    }

    final class AudioTrack extends Track {
        public final int channels;
        public final int rate;

        public AudioTrack(int id, String codec, int fourcc, String language, String description, int channels, int rate) {
            super(Type.Audio, id, codec, fourcc, language, description);
            this.channels = channels;
            this.rate = rate;
        }
    }

    final class VideoTrack extends Track {
        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;

        public VideoTrack(int id, String codec, int fourcc, String language, String description,
                int width, int height, int sarNum, int sarDen) {
            super(Type.Video, id, codec, fourcc, language, description);
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
        }
    }

    final class SubtitleTrack extends Track {
        public SubtitleTrack(int id, String codec, int fourcc, String language, String description) {
            super(Type.Text, id, codec, fourcc, language, description);
        }
    }

    /** Input, demux, decode and output counters since the media was opened. */
    final class Stats {
        public final int readBytes;
        public final float inputBitrate;
        public final int demuxReadBytes;
        public final float demuxBitrate;
        public final int demuxCorrupted;
        public final int demuxDiscontinuity;
        public final int decodedVideo;
        public final int decodedAudio;
        public final int displayedPictures;
        public final int lostPictures;
        public final int playedAbuffers;
        public final int lostAbuffers;

        public Stats(int readBytes, float inputBitrate, int demuxReadBytes, float demuxBitrate,
                int demuxCorrupted, int demuxDiscontinuity, int decodedVideo, int decodedAudio,
                int displayedPictures, int lostPictures, int playedAbuffers, int lostAbuffers) {
            this.readBytes = readBytes;
            this.inputBitrate = inputBitrate;
            this.demuxReadBytes = demuxReadBytes;
            this.demuxBitrate = demuxBitrate;
            this.demuxCorrupted = demuxCorrupted;
            this.demuxDiscontinuity = demuxDiscontinuity;
            this.decodedVideo = decodedVideo;
            this.decodedAudio = decodedAudio;
            this.displayedPictures = displayedPictures;
            this.lostPictures = lostPictures;
            this.playedAbuffers = playedAbuffers;
            this.lostAbuffers = lostAbuffers;
        }
    }

    Uri getUri();

    void addOption(String option);

    void setHWDecoderEnabled(boolean enabled, boolean force);

    int getTrackCount();

    Track getTrack(int idx);

    /** Null before the media has been opened by a player. */
    Stats getStats();
}
