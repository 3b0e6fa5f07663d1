// Stand-in for LibVLC-Android 3.x (not served; the AAR is native-only): only the members the app calls.
// A renderer stand-in: it runs the player state machine (Opening, Buffering, Playing, Paused,
// Stopped, EndReached), reports time, the tracks the stream's start names and volume, and counts
// frames at a nominal rate while a video output is attached. Nothing is decoded or drawn.
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/** Plays one media at a time; events go to the listener on the listener's looper. */
public class MediaPlayer extends VLCObject<MediaPlayer.Event> {

    /** A player event; the getters read the value the event type carries. */
    public static class Event extends VLCEvent {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;
        public static final int ESSelected = 0x116;

        private final long arg1;
        private final long arg2;
        private final float argf1;

        protected Event(int type, long arg1, long arg2, float argf1) {
            super(type);
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.argf1 = argf1;
        }

        public long getTimeChanged() {
            return arg1;
        }

        public long getLengthChanged() {
            return arg1;
        }

        public float getPositionChanged() {
            return argf1;
        }

        public int getVoutCount() {
            return (int) arg1;
        }

        public int getEsChangedType() {
            return (int) arg1;
        }

        public int getEsChangedID() {
            return (int) arg2;
        }

        public boolean getSeekable() {
            return arg1 != 0;
        }

        public boolean getPausable() {
            return arg1 != 0;
        }

        public float getBuffering() {
            return argf1;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** A selectable track as the player lists it; id -1 is the "Disable" entry. */
    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final int STATE_STOPPED = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_ENDED = 4;
    private static final int STATE_ERROR = 5;
    private static final long TICK_MS = 250L;
    private static final int FRAMES_PER_SECOND = 25;
    private static final int AUDIO_BUFFERS_PER_SECOND = 47;

    private final ILibVLC libVlc;
    private final Vout vout = new Vout();
    private Media media;
    private EventListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());
    private int state = STATE_STOPPED;
    private long timeMs;
    private long clockBase;
    private long lengthMs;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private int volume = 100;
    private int voutCount;
    private String aspectRatio;
    private float scale;
    private boolean digitalAudioOutput;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    public MediaPlayer(ILibVLC libVlc) {
        if (libVlc == null || libVlc.isReleased()) {
            throw new IllegalStateException("LibVLC not created or released");
        }
        this.libVlc = libVlc;
    }

    public MediaPlayer(IMedia media) {
        this(((Media) media).libVlc());
        setMedia(media);
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public synchronized void setMedia(IMedia media) {
        if (state != STATE_STOPPED && state != STATE_ENDED && state != STATE_ERROR) {
            stopLocked();
        }
        if (media != null) {
            media.retain();
        }
        if (this.media != null) {
            this.media.release();
        }
        this.media = (Media) media;
        videoTrack = audioTrack = spuTrack = -1;
        post(Event.MediaChanged, 0, 0, 0f);
    }

    public synchronized IMedia getMedia() {
        if (media != null) {
            media.retain();
        }
        return media;
    }

    /** Opens the media if needed and plays it; a stream it can't read (e.g. 404) ends in EncounteredError. */
    public synchronized void play() {
        if (media == null || isReleased()) {
            return;
        }
        if (state == STATE_PLAYING) {
            return;
        }
        if (state == STATE_PAUSED) {
            state = STATE_PLAYING;
            clockBase = SystemClock.elapsedRealtime() - timeMs;
            post(Event.Playing, 0, 0, 0f);
            scheduleTick();
            return;
        }
        // This stub opens the media and lists its tracks before play() returns. In LibVLC, play()
        // returns at once and opening goes on in another thread, so track queries made right after
        // play() can still find nothing.
        state = STATE_OPENING;
        timeMs = 0L;
        post(Event.Opening, 0, 0, 0f);
        if ("file".equals(media.getUri().getScheme())
                && !new File(String.valueOf(media.getUri().getPath())).exists()) {
            state = STATE_ERROR;
            post(Event.EncounteredError, 0, 0, 0f);
            return;
        }
        if (!media.open()) {
            state = STATE_ERROR;
            post(Event.EncounteredError, 0, 0, 0f);
            return;
        }
        // ":stop-time=N" (seconds) ends the input at N s, as in VLC; otherwise the length is
        // unknown (0), as for a live stream.
        lengthMs = 0L;
        String stopTime = media.getOption("stop-time");
        if (stopTime != null) {
            try {
                lengthMs = Math.max(0L, Math.round(Double.parseDouble(stopTime) * 1000.0));
            } catch (NumberFormatException ignored) {
                lengthMs = 0L;
            }
        }
        for (int i = 0; i < media.getTrackCount(); i++) {
            IMedia.Track track = media.getTrack(i);
            post(Event.ESAdded, track.type, track.id, 0f);
            if (track.type == IMedia.Track.Type.Video && videoTrack == -1) {
                videoTrack = track.id;
                post(Event.ESSelected, track.type, track.id, 0f);
            } else if (track.type == IMedia.Track.Type.Audio && audioTrack == -1) {
                audioTrack = track.id;
                post(Event.ESSelected, track.type, track.id, 0f);
            }
        }
        post(Event.LengthChanged, lengthMs, 0, 0f);
        post(Event.SeekableChanged, lengthMs > 0 ? 1 : 0, 0, 0f);
        post(Event.PausableChanged, 1, 0, 0f);
        post(Event.Buffering, 0, 0, 100f);
        state = STATE_PLAYING;
        clockBase = SystemClock.elapsedRealtime();
        post(Event.Playing, 0, 0, 0f);
        updateVout();
        scheduleTick();
    }

    public synchronized void pause() {
        if (state != STATE_PLAYING) {
            return;
        }
        advanceClock();
        state = STATE_PAUSED;
        handler.removeCallbacks(tick);
        post(Event.Paused, 0, 0, 0f);
    }

    public synchronized void stop() {
        stopLocked();
    }

    private void stopLocked() {
        if (state == STATE_STOPPED) {
            return;
        }
        handler.removeCallbacks(tick);
        state = STATE_STOPPED;
        timeMs = 0L;
        updateVout();
        post(Event.Stopped, 0, 0, 0f);
    }

    public synchronized boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public synchronized boolean isSeekable() {
        return (state == STATE_PLAYING || state == STATE_PAUSED) && lengthMs > 0;
    }

    public synchronized long getTime() {
        if (state == STATE_PLAYING) {
            advanceClock();
        }
        return state == STATE_STOPPED ? -1L : timeMs;
    }

    public synchronized long getLength() {
        return state == STATE_STOPPED ? -1L : lengthMs;
    }

    public synchronized long setTime(long time) {
        return setTime(time, false);
    }

    /** Seeks within a seekable media; fast is accepted and changes nothing here. */
    public synchronized long setTime(long time, boolean fast) {
        if (!isSeekable()) {
            return -1L;
        }
        timeMs = Math.max(0L, Math.min(time, lengthMs));
        clockBase = SystemClock.elapsedRealtime() - timeMs;
        post(Event.TimeChanged, timeMs, 0, 0f);
        return timeMs;
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** 0 to 200; returns 0 on success and -1 for a value out of range. */
    public synchronized int setVolume(int volume) {
        if (volume < 0 || volume > 200) {
            return -1;
        }
        this.volume = volume;
        return 0;
    }

    public synchronized boolean setAudioDigitalOutputEnabled(boolean enabled) {
        digitalAudioOutput = enabled;
        return true;
    }

    public synchronized void setAspectRatio(String aspect) {
        // The ratio is only stored here and changes nothing, while in LibVLC it changes how the
        // picture is displayed.
        aspectRatio = aspect;
    }

    public synchronized void setScale(float scale) {
        // The scale is only stored here and changes nothing, while in LibVLC it scales the
        // displayed picture.
        this.scale = scale;
    }

    public synchronized TrackDescription[] getVideoTracks() {
        return describe(IMedia.Track.Type.Video, "Track ");
    }

    public synchronized TrackDescription[] getAudioTracks() {
        return describe(IMedia.Track.Type.Audio, "Track ");
    }

    public synchronized TrackDescription[] getSpuTracks() {
        return describe(IMedia.Track.Type.Text, "Track ");
    }

    public synchronized int getVideoTrack() {
        return videoTrack;
    }

    public synchronized int getAudioTrack() {
        return audioTrack;
    }

    public synchronized int getSpuTrack() {
        return spuTrack;
    }

    public synchronized boolean setVideoTrack(int index) {
        if (!select(IMedia.Track.Type.Video, index)) {
            return false;
        }
        videoTrack = index;
        updateVout();
        return true;
    }

    public synchronized boolean setAudioTrack(int index) {
        if (!select(IMedia.Track.Type.Audio, index)) {
            return false;
        }
        audioTrack = index;
        return true;
    }

    public synchronized boolean setSpuTrack(int index) {
        if (!select(IMedia.Track.Type.Text, index)) {
            return false;
        }
        spuTrack = index;
        return true;
    }

    /** Disabling selects -1; enabling selects the first video track when none is selected. */
    public synchronized void setVideoTrackEnabled(boolean enabled) {
        if (!enabled) {
            setVideoTrack(-1);
        } else if (videoTrack == -1) {
            TrackDescription[] tracks = getVideoTracks();
            if (tracks != null) {
                for (TrackDescription track : tracks) {
                    if (track.id != -1) {
                        setVideoTrack(track.id);
                        return;
                    }
                }
            }
        }
    }

    /** The selected video track, or null when none is selected or playing. */
    public synchronized IMedia.VideoTrack getCurrentVideoTrack() {
        if (media == null || videoTrack == -1 || state == STATE_STOPPED) {
            return null;
        }
        for (int i = 0; i < media.getTrackCount(); i++) {
            IMedia.Track track = media.getTrack(i);
            if (track instanceof IMedia.VideoTrack && track.id == videoTrack) {
                return (IMedia.VideoTrack) track;
            }
        }
        return null;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    @Override
    protected void onReleaseNative() {
        synchronized (this) {
            stopLocked();
            vout.detachViews();
            listener = null;
            if (media != null) {
                media.release();
                media = null;
            }
        }
    }

    private TrackDescription[] describe(int type, String label) {
        if (media == null || state == STATE_STOPPED) {
            return null;
        }
        List<TrackDescription> list = new ArrayList<>();
        for (int i = 0; i < media.getTrackCount(); i++) {
            IMedia.Track track = media.getTrack(i);
            if (track.type == type) {
                if (list.isEmpty()) {
                    list.add(new TrackDescription(-1, "Disable"));
                }
                String name = label + list.size();
                if (track.language != null) {
                    name += " - [" + track.language + "]";
                }
                list.add(new TrackDescription(track.id, name));
            }
        }
        return list.isEmpty() ? null : list.toArray(new TrackDescription[0]);
    }

    private boolean select(int type, int id) {
        if (media == null || state == STATE_STOPPED) {
            return false;
        }
        if (id != -1) {
            boolean found = false;
            for (int i = 0; i < media.getTrackCount(); i++) {
                IMedia.Track track = media.getTrack(i);
                found |= track.type == type && track.id == id;
            }
            if (!found) {
                return false;
            }
        }
        post(Event.ESSelected, type, id, 0f);
        return true;
    }

    private void advanceClock() {
        long now = SystemClock.elapsedRealtime() - clockBase;
        long delta = Math.max(0L, now - timeMs);
        timeMs = lengthMs > 0 ? Math.min(now, lengthMs) : now;
        // Counts the frames and audio buffers a renderer would have output in that time.
        if (media != null && delta > 0) {
            synchronized (media) {
                long before = now - delta;
                if (videoTrack != -1 && voutCount > 0) {
                    int frames = (int) (now * FRAMES_PER_SECOND / 1000 - before * FRAMES_PER_SECOND / 1000);
                    media.decodedVideo += frames;
                    media.displayedPictures += frames;
                }
                if (audioTrack != -1) {
                    int buffers = (int) (now * AUDIO_BUFFERS_PER_SECOND / 1000
                            - before * AUDIO_BUFFERS_PER_SECOND / 1000);
                    media.decodedAudio += buffers;
                    media.playedAbuffers += buffers;
                }
            }
        }
    }

    private synchronized void onTick() {
        if (state != STATE_PLAYING) {
            return;
        }
        advanceClock();
        post(Event.TimeChanged, timeMs, 0, 0f);
        if (lengthMs > 0) {
            post(Event.PositionChanged, 0, 0, (float) timeMs / lengthMs);
            if (timeMs >= lengthMs) {
                state = STATE_ENDED;
                updateVout();
                post(Event.EndReached, 0, 0, 0f);
                return;
            }
        }
        scheduleTick();
    }

    private void scheduleTick() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    /** One vout while playing or paused with a video track selected and views attached. */
    private void updateVout() {
        int count = vout.attached && videoTrack != -1
                && (state == STATE_PLAYING || state == STATE_PAUSED) ? 1 : 0;
        if (count != voutCount) {
            voutCount = count;
            post(Event.Vout, count, 0, 0f);
        }
    }

    private void post(int type, long arg1, long arg2, float argf1) {
        final EventListener target = listener;
        if (target == null) {
            return;
        }
        final Event event = new Event(type, arg1, arg2, argf1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.onEvent(event);
            }
        });
    }

    /** The player's video output: the surface or view the renderer would draw into. */
    private final class Vout implements IVLCVout {
        private Object output;
        private boolean attached;
        private int windowWidth;
        private int windowHeight;
        private OnNewVideoLayoutListener layoutListener;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            output = videoSurfaceView;
        }

        @Override
        public void setVideoView(TextureView videoTextureView) {
            output = videoTextureView;
        }

        @Override
        public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
            output = surfaceHolder != null ? surfaceHolder : videoSurface;
        }

        @Override
        public void setVideoSurface(SurfaceTexture videoSurfaceTexture) {
            output = videoSurfaceTexture;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            if (output == null) {
                throw new IllegalStateException("vout: no video output set");
            }
            synchronized (MediaPlayer.this) {
                // This stub only keeps the listener and never calls onNewVideoLayout, whereas
                // LibVLC calls it once the video size is known.
                layoutListener = onNewVideoLayoutListener;
                attached = true;
                updateVout();
            }
        }

        @Override
        public void attachViews() {
            attachViews(null);
        }

        @Override
        public void detachViews() {
            synchronized (MediaPlayer.this) {
                attached = false;
                output = null;
                layoutListener = null;
                updateVout();
            }
        }

        @Override
        public boolean areViewsAttached() {
            synchronized (MediaPlayer.this) {
                return attached;
            }
        }

        /** The size of the window the video is shown in; the renderer has no picture to lay out. */
        @Override
        public void setWindowSize(int width, int height) {
            synchronized (MediaPlayer.this) {
                // The size is only stored here and nothing reads it back, while LibVLC uses it to
                // lay out the video.
                windowWidth = width;
                windowHeight = height;
            }
        }
    }
}
