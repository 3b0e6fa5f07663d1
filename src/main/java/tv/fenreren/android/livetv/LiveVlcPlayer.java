/*
 * Adapts one libVLC media player to Media3's SimpleBasePlayer: the handle* overrides run on the
 * main looper, update plain fields, and queue native work onto the single-thread playbackExecutor,
 * mostly through postToExecutor, which tags each task with the playbackGeneration read when it was
 * posted. releasePlayer bumps that generation and swaps in a new preparingFuture that ReleaseTask
 * completes. attachVideoOutput waits for that future and for the detachFuture set by detachVout
 * before it binds the vout to the current surface or view. getState rebuilds a Media3 State
 * snapshot from these fields each time the base player asks. Track choices in
 * TrackSelectionParameters are mapped onto VLC audio and subtitle ids by applyAudioTrack and
 * applySpuTrack. Many small public methods are alternate names that forward to these few
 * operations.
 */
package tv.fenreren.android.livetv;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import app.callbacks.DispatchTask;
import diagnostics.Breadcrumbs;
import app.proxy.ProxyUtils;
import receivers.EventReceiver;
import tasks.ReleaseTask;
import app.foreground.Checks;
import util.LanguageCodes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Size;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Player backed by a single libVLC instance. Native player calls are serialized onto
 * {@link #playbackExecutor}; state handed to the base player is read on the main thread.
 */
public final class LiveVlcPlayer extends SimpleBasePlayer {
    /**
     * Set only by loadNativeLibraries; once true, later calls return null without loading anything
     * again.
     */
    public static boolean librariesLoaded;
    /**
     * First load failure, kept for good: once set, loadNativeLibraries returns it without trying
     * to load again.
     */
    public static String libraryLoadError;
    /**
     * Together with appliedSelectionVersion, the media for which applySpuTrack last recorded a
     * subtitle choice; a repeat call for the same media and version returns at once.
     */
    public IMedia currentMedia;
    /**
     * Reported by getState as the player error; set by onCompatDecoderError and cleared by
     * handlePrepare and prepareReload.
     */
    public PlaybackException fallbackError;
    public boolean preparingFonts;
    public volatile Thread executorThread;
    /**
     * True from an audio focus grant in startPlayback until releasePlayer abandons focus, so focus
     * is requested at most once per prepare.
     */
    public boolean hasAudioFocus;
    public boolean compatDecodeStarted;
    /**
     * Volatile because the main thread and the player thread both touch it; releasePlayer hands it
     * to ReleaseTask and clears it, and refreshState reads the libVLC stats from it.
     */
    public volatile Media pendingMedia;
    /**
     * Bumped by every releasePlayer; tasks capture it when posted, and onCompatDecoderError
     * ignores errors tagged with an older value.
     */
    public volatile int playbackGeneration;
    public int initialVideoEnables;
    public int surfaceAttachCount;
    /**
     * Deadline armStallCheck sets 3000 ms ahead, together with the position at that moment in
     * stallCheckPositionMs.
     */
    public long stallCheckDeadlineMs;
    public boolean pendingPlay;
    public long stallCheckPositionMs;
    public boolean pendingSeek;
    /**
     * Set by detachVout when the vout was attached and the state was ENDED (4); while true, a
     * re-attach neither restores playback nor arms the stall check.
     */
    public boolean endedWhileDetached;
    public boolean pendingStop;
    public SurfaceHolder surfaceHolder;
    public MediaItem dataSource;
    public boolean forceAspectRatio;
    public int videoWidth;
    /**
     * The play-when-ready flag: setPlaying writes it, startPlayback clears it when audio focus is
     * refused, and getState reports it.
     */
    public boolean mediaReady;
    public int videoHeight;
    /**
     * True from handlePrepare until releasePlayer; seeks, playback start and the compat decoder
     * all require it.
     */
    public volatile boolean mediaPrepared;
    public int visibleWidth;
    /**
     * Cleared on each vout bind and set by onFrameDisplayed, so armStallCheck can tell whether the
     * current surface has shown a picture.
     */
    public boolean frameShownSinceAttach;
    public int visibleHeight;
    /**
     * Set when the first picture of a prepare is shown; getState reports it once and then clears
     * it.
     */
    public boolean newlyRenderedFirstFrame;
    /**
     * With lastWindowHeight and lastForceAspectRatio, the last size sent to libVLC in fitToParent
     * mode; setting both to 0 forces the next size to be sent again.
     */
    public int lastWindowWidth;
    public volatile boolean videoAttached;
    public int lastWindowHeight;
    public volatile boolean released;
    public boolean lastForceAspectRatio;
    public View layoutParent;
    public long currentPositionMs;
    public int displayedPictures;
    /**
     * When true, getState reports a seekable, non-dynamic item with durationMs and adds the seek
     * commands, and seekToPendingTime needs no decoded picture first.
     */
    public boolean liveStream;
    public int decodedPictures;
    /**
     * Sizes the video view against its FrameLayout parent in updateVideoLayout, sends the parent's
     * size to libVLC, and turns on the 15 s seek-back increment.
     */
    public boolean fitToParent;
    public int lostPictures;
    public long durationMs;
    public boolean hardwareDecoding;
    /**
     * Stage times are elapsedRealtime values; appendDiagnostics reports each non-zero one as its
     * offset from prepareStartMs, and 0 means the stage has not been reached.
     */
    public long prepareStartMs;
    public long tracksReadyMs;
    public long decodedReadyMs;
    public long audioReadyMs;
    public long voutReadyMs;
    public long bufferReadyMs;
    public long displayedMs;
    public int bufferPercent;
    public long lastTimeChangedMs;
    public long lastVlcTimeMs;
    public long lastClockRepairMs;
    public int trackClockRepairs;
    /**
     * The Media3 video output currently bound, a View, SurfaceHolder or Surface; null when none is
     * set.
     */
    public Object videoOutputTarget;
    /**
     * applySpuTrack does nothing while this is false.
     */
    public volatile boolean subtitleSelectionEnabled;
    /**
     * Bumped on each new TrackSelectionParameters; applySpuTrack compares it with
     * appliedSelectionVersion to decide whether to choose again.
     */
    public volatile long trackSelectionVersion;
    /**
     * Reported in diagnostics; 6000 matches the --network-caching option the constructor passes to
     * LibVLC.
     */
    public int networkCacheMs = 6000;
    /**
     * One thread, so native calls run one at a time in the order they were posted; release and
     * detach tasks queued earlier finish before later work.
     */
    public final ExecutorService playbackExecutor = Executors.newSingleThreadExecutor(new VlcThreadFactory(this));
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The name AttachStateListener, AudioTrackSwitcher, PlayerAction and PlaylistTask read for mainHandler. */
    public final Handler handler = mainHandler;
    public ListenableFuture preparingFuture;
    /**
     * Both futures start completed; releasePlayer replaces preparingFuture and detachVout replaces
     * detachFuture, and attachVideoOutput waits until both are done.
     */
    public ListenableFuture detachFuture = preparingFuture = Futures.immediateVoidFuture();
    /**
     * Media3 playback states: 1 IDLE, 2 BUFFERING, 3 READY, 4 ENDED.
     */
    public int playbackState = 1;
    /**
     * Media3 volume from 0.0 to 1.0, sent to libVLC as 0 to 100.
     */
    public float volume = 1.0F;
    public final PictureStats pictureStats = new PictureStats();
    public Tracks tracks = Tracks.EMPTY;
    public volatile TrackSelectionParameters trackSelection = TrackSelectionParameters.DEFAULT;
    /**
     * Starts at -1 so it can never equal trackSelectionVersion, which starts at 0, and the first
     * applySpuTrack call always runs.
     */
    public long appliedSelectionVersion = -1L;
    public VideoSize videoSize = VideoSize.UNKNOWN;
    /**
     * Registered in the constructor for ACTION_AUDIO_BECOMING_NOISY and unregistered in
     * handleRelease.
     */
    public final EventReceiver audioFocusReceiver = new EventReceiver(6, this);
    /**
     * -1 means no stall check is armed; otherwise the surfaceAttachCount at the time armStallCheck
     * ran.
     */
    public int stallWatchAttach = -1;
    public int selectedVideoTrack = -1;
    public int selectedAudioTrack = -1;
    public int selectedSpuTrack = -1;
    public final LayoutChangeHandler parentLayoutListener;
    /**
     * Start or seek position in ms still to be applied, or -1 for none; volatile because
     * handleSeek writes it on the main thread while seekToPendingTime reads it on the player
     * thread.
     */
    public volatile long seekPendingMs;
    public final LayoutChangeHandler layoutListener;
    public final SurfaceHolderCallback surfaceCallback;
    public final AttachStateListener attachStateListener;
    public final Context appContext;
    public final Runnable onReadyCallback;
    public final LibVLC libVlc;
    public final LiveTvMediaPlayer vlcPlayer;
    /** vlcPlayer under the names its callers read: mediaPlayer (PlayerAction, SeekTask, VoutUpdateTask,
     *  PlaybackUpdateTask, PlaybackRunnable) and trackSwitcher (TrackApplyTask, AudioTrackSwitcher). */
    public final LiveTvMediaPlayer mediaPlayer, trackSwitcher;
    public final LiveTvMediaPlayer player;
    /** Frame-loss tracker of this player (PlaybackMonitor samples it, PlaybackUpdateTask resets it). */
    public final SwipeDetector swipeDetector = new SwipeDetector();
    public final long initDurationMs;
    public final AudioManager audioManager;
    public final AudioFocusListener audioFocusListener;

    public LiveVlcPlayer(Context context, Runnable onReady, boolean forceSoftware, boolean preferGles) {
        // The base player runs its handle* methods and listener callbacks on the main looper,
        // which is the thread all the non-volatile fields are meant for.
        super(Looper.getMainLooper());
        // Created here but posted to the main handler only at the end of the constructor, once
        // every field is set.
        Runnable resumeVoutTask = new StartupTask(0, this);
        parentLayoutListener = new LayoutChangeHandler(this, 0);
        seekPendingMs = -1L;
        layoutListener = new LayoutChangeHandler(this, 1);
        surfaceCallback = new SurfaceHolderCallback(this);
        attachStateListener = new AttachStateListener(1, this);
        // Start of the LibVLC and player creation time, reported as native_initialization_ms.
        var initStartMs = SystemClock.elapsedRealtime();
        appContext = context.getApplicationContext();
        onReadyCallback = onReady;
        // --no-video-title-show suppresses the on-video title at startup.
        var options = new ArrayList<>(Arrays.asList(
                "--no-video-title-show",
                "--network-caching=6000",
                "--file-caching=1000",
                "--live-caching=6000",
                "--no-audio-time-stretch",
                "--aout=android_audiotrack"));
        // Software mode: two decoder threads, no direct rendering into output buffers, and the
        // GLES2 output tried first when preferGles is set.
        if (forceSoftware) {
            options.add("--avcodec-threads=2");
            options.add("--no-avcodec-dr");
            options.add(preferGles
                    ? "--vout=gles2,android-display"
                    : "--vout=android-display");
        }
        // Some devices need the android-display output even in hardware mode; in software mode a
        // --vout option has already been added.
        if (!forceSoftware && Checks.needsAndroidDisplayVout()) {
            options.add("--vout=android-display");
        }
        libVlc = new LibVLC(appContext, options);
        vlcPlayer = new LiveTvMediaPlayer(this, libVlc);
        mediaPlayer = trackSwitcher = vlcPlayer;
        player = vlcPlayer;
        initDurationMs = SystemClock.elapsedRealtime() - initStartMs;
        // The registry maps this player's vout to a weak reference, so the player can be looked up
        // from the vout without being kept alive; writers must lock WeakRegistry.class.
        IVLCVout vlcVout = vlcPlayer.getVLCVout();
        synchronized (WeakRegistry.class) {
            WeakRegistry.registry.put(vlcVout, new WeakReference<>(this));
        }
        // Digital audio passthrough is turned off, so audio is decoded here.
        vlcPlayer.setAudioDigitalOutputEnabled(false);
        vlcPlayer.setEventListener(new MultiListener(1, this));
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioFocusListener(this);
        var noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // From API 33 the receiver is registered as not exported; older releases do not have that
        // flag.
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(
                    audioFocusReceiver, noisyFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(audioFocusReceiver, noisyFilter);
        }
        mainHandler.post(resumeVoutTask);
        // The newest player's engine becomes the shared one that handleRelease compares against.
        sharedEngine = libVlc;
        // PlaybackUpdateTask runs this whenever more pictures were shown: the first one of a prepare
        // is the player's first rendered frame, which onReady hears of.
        onFrameDisplayed = () -> {
            frameShownSinceAttach = true;
            // displayedMs is 0 until the first picture of a prepare; handlePrepare and
            // prepareReload reset it, so onReady runs once per prepare.
            if (displayedMs == 0L) {
                displayedMs = SystemClock.elapsedRealtime();
                newlyRenderedFirstFrame = true;
                onReadyCallback.run();
            }
        };
    }

    /**
     * Appends one single-format Tracks.Group per description with a non-negative id. Each group
     * carries the VLC id as the format id, the language of the matching IMedia track, a MIME type
     * derived from its fourcc, and a selected flag when the id equals selectedId. A null
     * descriptions array adds nothing.
     */
    public static void addTrackDescriptions(
            ArrayList<Tracks.Group> groups,
            MediaPlayer.TrackDescription[] descriptions,
            int trackType,
            int selectedId,
            IMedia media,
            VideoSize videoSize) {
        if (descriptions == null) {
            return;
        }
        for (var description : descriptions) {
            // Negative ids stand for the Disable entry and get no group.
            if (description.id < 0) {
                continue; // Disable
            }
            var format = new Format.Builder();
            format.setId(String.valueOf(description.id));
            format.setLabel(description.name);
            IMedia.Track mediaTrack = null;
            // The first track of the requested type is kept unless another track of that type has
            // the description's id; with no id match, the first track's language and codec are
            // used.
            for (var trackIndex = 0; trackIndex < media.getTrackCount(); trackIndex++) {
                var candidate = media.getTrack(trackIndex);
                if (candidate != null && candidate.type == trackType && (mediaTrack == null || candidate.id == description.id)) {
                    mediaTrack = candidate;
                }
            }
            if (mediaTrack != null) {
                format.setLanguage(mediaTrack.language);
            }
            // Video defaults to AVC when no track matches or the fourcc is not listed; width and
            // height come from the player's VideoSize, not from the track.
            if (trackType == IMedia.Track.Type.Video) {
                String mimeType = "video/avc";
                if (mediaTrack != null) {
                    String fourcc = fourccToString(mediaTrack.fourcc);
                    if ("hevc".equals(fourcc) || "hvc1".equals(fourcc)) {
                        mimeType = "video/hevc";
                    } else if ("mpgv".equals(fourcc)) {
                        mimeType = "video/mpeg2";
                    } else if ("AV01".equalsIgnoreCase(fourcc)) {
                        mimeType = "video/av01";
                    } else if ("vp90".equals(fourcc)) {
                        mimeType = "video/x-vnd.on2.vp9";
                    }
                }
                format.setSampleMimeType(MimeTypes.normalizeMimeType(mimeType));
                format.setWidth(videoSize.width);
                format.setHeight(videoSize.height);
            } else if (trackType == IMedia.Track.Type.Audio) {
                String mimeType = "audio/raw";
                if (mediaTrack != null) {
                    String fourcc = fourccToString(mediaTrack.fourcc);
                    if ("mpga".equals(fourcc) || "mp2".equals(fourcc)) {
                        mimeType = "audio/mpeg-L2";
                    } else if ("a52".equals(fourcc) || "ac-3".equals(fourcc)) {
                        mimeType = "audio/ac3"; // A/52 is AC-3's spec name
                    } else if ("eac3".equals(fourcc)) {
                        mimeType = "audio/eac3";
                    } else if ("dts".equals(fourcc)) {
                        mimeType = "audio/vnd.dts";
                    } else if ("opus".equals(fourcc)) {
                        mimeType = "audio/opus";
                    } else if ("mp4a".equals(fourcc)) {
                        mimeType = "audio/mp4a-latm";
                    } else if ("flac".equals(fourcc)) {
                        mimeType = "audio/flac";
                    }
                }
                format.setSampleMimeType(MimeTypes.normalizeMimeType(mimeType));
                if (mediaTrack instanceof IMedia.AudioTrack) {
                    var audioTrack = (IMedia.AudioTrack) mediaTrack;
                    format.setChannelCount(audioTrack.channels);
                    format.setSampleRate(audioTrack.rate);
                }
            } else {
                // Every other type, which here means subtitles, is labelled SubRip whatever its
                // real codec.
                format.setSampleMimeType(MimeTypes.normalizeMimeType("application/x-subrip"));
            }
            // The group id has the form "vlc:" plus type plus ":" plus id; 4 is C.FORMAT_HANDLED
            // and the false marks the group as not adaptive.
            groups.add(new Tracks.Group(new TrackGroup(
                    "vlc:" + trackType + ":" + description.id,
                    format.build()),
                    false,
                    new int[] { 4 /* format handled */ },
                    new boolean[] { description.id == selectedId }));
        }
    }

    /**
     * Reads the four bytes lowest first, so a fourcc packed as 'h','e','v','c' from the low byte
     * up gives "hevc"; space padding is trimmed and the result is lower-cased, so "MP4A" becomes
     * "mp4a".
     */
    public static String fourccToString(int fourcc) {
        return new String(new char[] {
                (char) (fourcc & 0xFF),
                (char) ((fourcc >>> 8) & 0xFF),
                (char) ((fourcc >>> 16) & 0xFF),
                (char) ((fourcc >>> 24) & 0xFF),
        }).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Loads the libVLC native libraries once. Returns null on success or a diagnostic on failure;
     * a failure is remembered and returned on every later call.
     */
    public static synchronized String loadNativeLibraries() {
        // Checked before the error, so a success is never replaced by a later error.
        if (librariesLoaded) {
            return null;
        }
        if (libraryLoadError != null) {
            return libraryLoadError; // sticky
        }
        // The three libraries load in this order; a failure part way leaves librariesLoaded false
        // and stores the error, so no later call tries again.
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("vlc");
            System.loadLibrary("vlcjni");
            librariesLoaded = true;
            return null;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            libraryLoadError = e.getClass().getSimpleName() + ": " + e.getMessage();
            return libraryLoadError;
        }
    }

    /**
     * Setting the same output again only re-runs attachVideoOutput, for example after its surface
     * came back. A new output first has the old one detached, then gets the layout and
     * attach-state listeners and the surface holder callback, and is bound once it is ready.
     */
    @Override
    public final ListenableFuture<?> handleSetVideoOutput(Object videoOutput) {
        if (videoOutputTarget == videoOutput) {
            attachVideoOutput();
            return Futures.immediateVoidFuture();
        }
        detachVideoOutput();
        videoOutputTarget = videoOutput;
        if (videoOutput instanceof View) {
            ((View) videoOutput).addOnLayoutChangeListener(layoutListener);
            ((View) videoOutput).addOnAttachStateChangeListener(attachStateListener);
        }
        // A SurfaceView is tracked through its holder, so surface create and destroy callbacks
        // reach surfaceCallback.
        if (videoOutput instanceof SurfaceView) {
            surfaceHolder = ((SurfaceView) videoOutput).getHolder();
        } else if (videoOutput instanceof SurfaceHolder) {
            surfaceHolder = (SurfaceHolder) videoOutput;
        }
        SurfaceHolder holder = surfaceHolder;
        if (holder != null) {
            holder.addCallback(surfaceCallback);
        }
        attachVideoOutput();
        return Futures.immediateVoidFuture();
    }

    /** Runs {@code action} once the pending release has finished, on the main thread. */
    public final SettableFuture runWhenPrepared(Runnable action) {
        var done = SettableFuture.create();
        // The generation is captured now and handed to DispatchTask together with the action and
        // the future it completes.
        var generation = playbackGeneration;
        var task = new DispatchTask(this, generation, action, done, 4);
        // With no release pending the task runs at once on the caller's thread; otherwise it is
        // posted to the main thread once the release future completes.
        if (preparingFuture.isDone()) {
            task.run();
            return done;
        }
        preparingFuture.addListener(task, mainHandler::post);
        return done;
    }

    public final void appendDiagnostics(JSONObject object) throws JSONException {
        // Track type 2 is C.TRACK_TYPE_VIDEO, so native_video_selected says whether a video group
        // is marked selected.
        object.put("native_initial_video_enables", initialVideoEnables).put("native_video_selected", tracks.isTypeSelected(2))
                .put("native_ready", mediaReady).put("native_attached", videoAttached)
                .put("native_network_cache_ms", networkCacheMs).put("native_preparing_fonts", preparingFonts)
                .put("native_video_decoder_policy", hardwareDecoding ? "hardware_preferred" : "software")
                .put("native_lost_pictures", lostPictures).put("native_displayed_pictures", displayedPictures)
                .put("native_initialization_ms", initDurationMs).put("native_track_clock_repairs", trackClockRepairs);
        // prepareStartMs stays 0 until the first prepare, so the prepare timings are left out
        // before that.
        if (prepareStartMs != 0L) {
            object.put("native_prepare_age_ms", SystemClock.elapsedRealtime() - prepareStartMs)
                    .put("native_buffer_percent", bufferPercent);
            String[] stages = {"tracks", "decoded", "audio", "vout", "buffer_ready", "displayed"};
            long[] stageTimes = {tracksReadyMs, decodedReadyMs, audioReadyMs, voutReadyMs, bufferReadyMs, displayedMs};
            // For example, prepareStartMs 1000 and tracksReadyMs 1450 give native_tracks_ms 450;
            // stages still at 0 are left out.
            for (int i = 0; i < 6; i++) {
                if (stageTimes[i] > 0L) {
                    object.put("native_" + stages[i] + "_ms", stageTimes[i] - prepareStartMs);
                }
            }
        }
    }

    /**
     * Runs on the player thread. A pending position is applied only when the media is prepared and
     * seekable, and, unless the item is a liveStream or fitToParent item, only after a picture has
     * been decoded; otherwise it stays pending for a later attempt or for the re-attach in
     * attachVideoOutput.
     */
    public final void seekToPendingTime() {
        var startTimeMs = seekPendingMs;
        if ((!liveStream || fitToParent || decodedReadyMs != 0L)
                && startTimeMs >= 0L && mediaPrepared && vlcPlayer.isSeekable()) {
            vlcPlayer.setTime(startTimeMs, false);
            // The pending value is cleared only if handleSeek did not replace it meanwhile: a seek
            // to 5000 then one to 9000 during this call leaves 9000 pending.
            if (seekPendingMs == startTimeMs) {
                seekPendingMs = -1L;
            }
        }
    }

    /**
     * Chooses the VLC audio track from trackSelection: a disabled audio type selects -1, an
     * override selects its track if that id is listed, and otherwise the first preferred language
     * with a matching track wins. Nothing changes when no rule gives an answer or the answer is
     * already selected.
     */
    public final void applyAudioTrack(IMedia media, MediaPlayer.TrackDescription[] audioTracks) {
        if (media == null || audioTracks == null) {
            return;
        }
        var selection = trackSelection;
        Integer preferredId = null;
        Iterator<TrackSelectionOverride> overrides = selection.overrides.values().iterator();
        while (overrides.hasNext()) {
            TrackSelectionOverride override = overrides.next();
            // Type 1 is C.TRACK_TYPE_AUDIO; only the first index of the first audio override that
            // carries a VLC id counts.
            if (override.mediaTrackGroup.type != 1 || override.trackIndices.isEmpty()) {
                continue;
            }
            try {
                int index = (Integer) override.trackIndices.get(0);
                // The format id is the decimal VLC id set by addTrackDescriptions, such as "2";
                // ids from other sources fail to parse and are skipped.
                preferredId = Integer.parseInt(override.mediaTrackGroup.getFormat(index).id);
                break;
            } catch (NumberFormatException ignored) {
                // not a VLC track id: try the next override
            }
        }
        var trackSelectionDisabled = selection.disabledTrackTypes.contains(1);
        // Without a disabled type, an override or a language preference, VLC's own audio choice is
        // left alone.
        if (!trackSelectionDisabled && preferredId == null && selection.preferredAudioLanguages.isEmpty()) {
            return; // no override and nothing to correct
        }
        int length = audioTracks.length;
        var trackIds = new int[length];
        var langs = new String[length];
        // Each listed id gets the language of the audio IMedia track with the same id; a track
        // with no match keeps a null language.
        for (var i = 0; i < length; i++) {
            trackIds[i] = audioTracks[i].id;
            for (var trackIndex = 0; trackIndex < media.getTrackCount(); trackIndex++) {
                var track = media.getTrack(trackIndex);
                if (track != null && track.type == IMedia.Track.Type.Audio && track.id == trackIds[i]) {
                    langs[i] = track.language;
                    break;
                }
            }
        }
        var selectedTrack = vlcPlayer.getAudioTrack();
        List<String> preferredLanguages = selection.preferredAudioLanguages;
        // Integer.MIN_VALUE means no decision; -1 is a real choice, VLC's disable id.
        var desired = Integer.MIN_VALUE;
        choose:
        if (trackSelectionDisabled) {
            desired = -1;
        } else if (preferredId != null) {
            // An override whose id is not in the current list leaves desired unset, so the current
            // track stays.
            for (int id : trackIds) {
                if (id == preferredId) {
                    desired = id;
                    break;
                }
            }
        } else {
            // Two passes over the preferences: the first compares tags normalized by ProxyUtils,
            // the second, reached only when the first finds nothing, compares codes normalized by
            // LanguageCodes; within a pass the earlier preferred language wins.
            for (String language : preferredLanguages) {
                String normalized = ProxyUtils.normalizeLanguageTag(language);
                if (normalized.isEmpty()) {
                    continue;
                }
                for (int i = 0; i < length; i++) {
                    if (trackIds[i] >= 0 && normalized.equals(ProxyUtils.normalizeLanguageTag(langs[i]))) {
                        desired = trackIds[i];
                        break choose;
                    }
                }
            }
            for (String language : preferredLanguages) {
                String normalized = LanguageCodes.normalize(language);
                if (normalized.isEmpty()) {
                    continue;
                }
                for (int i = 0; i < length; i++) {
                    if (trackIds[i] >= 0 && normalized.equals(LanguageCodes.normalize(langs[i]))) {
                        desired = trackIds[i];
                        break choose;
                    }
                }
            }
        }
        if (desired != Integer.MIN_VALUE && desired != selectedTrack) {
            vlcPlayer.setAudioTrack(desired);
        }
    }

    /**
     * Same selection rule for subtitle tracks; without any preference the current or first
     * available subtitle track is kept selected.
     */
    public final void applySpuTrack(IMedia media, MediaPlayer.TrackDescription[] spuTracks) {
        // Runs only while subtitle selection is enabled and a media is known.
        if (!subtitleSelectionEnabled || media == null) {
            return;
        }
        var selectionVersion = trackSelectionVersion;
        if (currentMedia == media && appliedSelectionVersion == selectionVersion) {
            return; // already applied for this media and selection
        }
        var selection = trackSelection;
        Integer preferredId = null;
        Iterator<TrackSelectionOverride> overrides = selection.overrides.values().iterator();
        while (overrides.hasNext()) {
            TrackSelectionOverride override = overrides.next();
            // Type 3 is C.TRACK_TYPE_TEXT.
            if (override.mediaTrackGroup.type != 3 || override.trackIndices.isEmpty()) {
                continue;
            }
            try {
                int index = (Integer) override.trackIndices.get(0);
                preferredId = Integer.parseInt(override.mediaTrackGroup.getFormat(index).id);
                break;
            } catch (NumberFormatException ignored) {
                // not a VLC track id: try the next override
            }
        }
        // A null list is treated as empty, so the no-preference fallback finds nothing and no
        // choice is recorded.
        int length = spuTracks == null ? 0 : spuTracks.length;
        var trackIds = new int[length];
        var langs = new String[length];
        // Becomes 1 when the list holds at least one real subtitle track (id 0 or above).
        var anyTrackToSelect = 0;
        for (var i = 0; i < length; i++) {
            trackIds[i] = spuTracks[i].id;
            anyTrackToSelect |= trackIds[i] >= 0 ? 1 : 0;
            for (var trackIndex = 0; trackIndex < media.getTrackCount(); trackIndex++) {
                var track = media.getTrack(trackIndex);
                if (track != null && track.type == IMedia.Track.Type.Text && track.id == trackIds[i]) {
                    langs[i] = track.language;
                    break;
                }
            }
        }
        var selectedTrack = vlcPlayer.getSpuTrack();
        var trackSelectionDisabled = selection.disabledTrackTypes.contains(3);
        List<String> preferredLanguages = selection.preferredTextLanguages;
        var desired = Integer.MIN_VALUE;
        choose:
        if (trackSelectionDisabled) {
            desired = -1;
        } else if (preferredId != null) {
            for (int id : trackIds) {
                if (id == preferredId) {
                    desired = id;
                    break;
                }
            }
        } else {
            for (String language : preferredLanguages) {
                String normalized = LanguageCodes.normalize(language);
                if (normalized.isEmpty()) {
                    continue;
                }
                for (int i = 0; i < length; i++) {
                    if (trackIds[i] >= 0 && normalized.equals(LanguageCodes.normalize(langs[i]))) {
                        desired = trackIds[i];
                        break choose;
                    }
                }
            }
            // With no preferred languages, the current subtitle is kept if it is listed, else the
            // first real one is picked; with preferences that match nothing, desired stays unset
            // and nothing changes.
            if (preferredLanguages.isEmpty()) {
                for (int id : trackIds) {
                    if (id >= 0 && id == selectedTrack) {
                        desired = selectedTrack;
                        break choose;
                    }
                }
                for (int id : trackIds) {
                    if (id >= 0) {
                        desired = id;
                        break choose;
                    }
                }
            }
        }
        // The choice is recorded only when it was already selected or setSpuTrack reported
        // success, and a real track exists; an empty list or a refused set leaves the memo alone,
        // so the next call tries again.
        if (desired != Integer.MIN_VALUE && (desired == selectedTrack || vlcPlayer.setSpuTrack(desired))
                && anyTrackToSelect != 0) {
            currentMedia = media;
            appliedSelectionVersion = selectionVersion;
        }
    }

    /**
     * Armed only when playback is prepared, wanted and attached, a picture was shown since the
     * prepare but none since the latest bind, and the media had not ended. It notes the bind count
     * and the position with a 3000 ms deadline; for example, armed at 50000 ms on the clock, the
     * deadline is 53000.
     */
    public final void armStallCheck() {
        if (mediaPrepared && mediaReady && videoAttached && displayedMs > 0L && !frameShownSinceAttach
                && !endedWhileDetached) {
            stallWatchAttach = surfaceAttachCount;
            stallCheckDeadlineMs = SystemClock.elapsedRealtime() + 3000L;
            stallCheckPositionMs = currentPositionMs;
        }
    }

    /**
     * Binds the vout to videoOutputTarget once any pending release and detach have finished,
     * restores playback on the new surface when pictures had already been shown, then sends the
     * current window size. Calling it again while bound only updates the layout and size.
     */
    public final void attachVideoOutput() {
        if (released || videoOutputTarget == null) {
            return;
        }
        // While a release or detach is running, a PlayerResumeTask carrying the target captured
        // now is posted to the main thread when that future completes.
        if (!preparingFuture.isDone()) {
            Object output = videoOutputTarget;
            preparingFuture.addListener(new PlayerResumeTask(this, output, 1), mainHandler::post);
            return;
        }
        if (!detachFuture.isDone()) {
            Object output = videoOutputTarget;
            detachFuture.addListener(new PlayerResumeTask(this, output, 2), mainHandler::post);
            return;
        }
        Breadcrumbs.log("vlc", videoOutputTarget.getClass().getSimpleName());
        Object output = videoOutputTarget;
        IVLCVout vlcVout = vlcPlayer.getVLCVout();
        boolean isView = output instanceof View;
        // A view that is not in a window, or a holder or Surface without a valid surface, is not
        // bound yet.
        if (isView && !((View) output).isAttachedToWindow()) {
            return;
        }
        boolean isHolder = output instanceof SurfaceHolder;
        if (isHolder && !((SurfaceHolder) output).getSurface().isValid()) {
            return;
        }
        // Only an unbound vout is bound; the size cache is reset so the first size after binding
        // is always sent.
        if (!videoAttached) {
            lastWindowHeight = 0;
            lastWindowWidth = 0;
            if (output instanceof SurfaceView) {
                vlcVout.setVideoView((SurfaceView) output);
            } else if (output instanceof TextureView) {
                vlcVout.setVideoView((TextureView) output);
            } else if (isHolder) {
                SurfaceHolder holder = (SurfaceHolder) output;
                vlcVout.setVideoSurface(holder.getSurface(), holder);
            } else {
                if (!(output instanceof Surface)) {
                    return;
                }
                Surface surface = (Surface) output;
                if (!surface.isValid()) {
                    return;
                }
                vlcVout.setVideoSurface(surface, null);
            }
            frameShownSinceAttach = false;
            // Every bind increments surfaceAttachCount; SeekTask, the stall check and
            // restartDecoder keep the value they saw to know which bind they belong to.
            surfaceAttachCount++;
            vlcVout.attachViews(new PlaylistTask(1, this, output));
            vlcPlayer.setVideoTrackEnabled(true);
            videoAttached = true;
            // Re-attaching after frames were shown: restore playback on the new surface.
            if (mediaPrepared && fallbackError == null && displayedMs != 0L && !endedWhileDetached
                    && playbackState != 4) {
                int generation = playbackGeneration;
                int attachCount = surfaceAttachCount;
                long positionMs = seekPendingMs >= 0L ? seekPendingMs : Math.max(0L, currentPositionMs);
                boolean playWhenReady = mediaReady;
                postToExecutor(new SeekTask(this, generation, attachCount, playWhenReady, positionMs));
            }
            armStallCheck();
        }
        // Views go through updateVideoLayout; holders and bare Surfaces use the holder's frame
        // when one is known.
        if (isView) {
            updateVideoLayout();
            return;
        }
        SurfaceHolder holder = surfaceHolder;
        if (holder != null) {
            Rect surfaceFrame = holder.getSurfaceFrame();
            updateWindowSize(surfaceFrame.width(), surfaceFrame.height());
        }
    }

    /**
     * Removes every listener handleSetVideoOutput and updateVideoLayout registered, then detaches
     * the vout and forgets the output.
     */
    public final void detachVideoOutput() {
        View parent = layoutParent;
        if (parent != null) {
            parent.removeOnLayoutChangeListener(parentLayoutListener);
            layoutParent = null;
        }
        Object output = videoOutputTarget;
        if (output instanceof View) {
            View view = (View) output;
            view.removeOnLayoutChangeListener(layoutListener);
            view.removeOnAttachStateChangeListener(attachStateListener);
        }
        SurfaceHolder holder = surfaceHolder;
        if (holder != null) {
            holder.removeCallback(surfaceCallback);
            surfaceHolder = null;
        }
        detachVout();
        videoOutputTarget = null;
    }

    /**
     * Marks the vout unbound at once on the main thread and queues the native detach, whose
     * completion ends the new detachFuture. It disarms the stall check and remembers whether
     * playback had ended while bound.
     */
    public final void detachVout() {
        if (videoAttached) {
            endedWhileDetached = playbackState == 4;
        }
        stallWatchAttach = -1;
        videoAttached = false;
        SettableFuture detached = SettableFuture.create();
        detachFuture = detached;
        playbackExecutor.execute(new ExecutorTask(4, this, detached));
    }

    /**
     * Queued work is dropped once released is set, and a rejection after the executor shut down is
     * ignored; each task is wrapped with the generation read here.
     */
    public final void postToExecutor(Runnable runnable) {
        if (!released) {
            int generation = playbackGeneration;
            try {
                playbackExecutor.execute(new GenerationBoundTask(generation, 2, this, runnable));
            } catch (RejectedExecutionException ignored) {
                // executor already shut down
            }
        }
    }

    /**
     * Requests audio focus once; a refusal clears mediaReady so the state shows playback as not
     * wanted. The volume is sent with play, for example 0.8 becomes 80.
     */
    public final void startPlayback() {
        if (mediaPrepared && mediaReady) {
            if (!hasAudioFocus) {
                hasAudioFocus = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                if (!hasAudioFocus) {
                    mediaReady = false;
                    return;
                }
            }
            int vlcVolume = Math.round(volume * 100.0F);
            postToExecutor(() -> {
                vlcPlayer.setVolume(vlcVolume);
                vlcPlayer.play();
            });
        }
    }

    /**
     * Starts the PlaybackRunnable once per prepare (handlePrepare clears compatDecodeStarted),
     * with the media, size, bind count and generation read now, and queues it on the executor
     * directly rather than through postToExecutor.
     */
    public final void startCompatDecoder() {
        if (released || !mediaPrepared || pendingMedia == null || compatDecodeStarted) {
            return;
        }
        compatDecodeStarted = true;
        var media = pendingMedia;
        var size = videoSize;
        var attachCount = surfaceAttachCount;
        var myGeneration = playbackGeneration;
        playbackExecutor.execute(new PlaybackRunnable(
                this, media, size, myGeneration, attachCount, 0));
    }

    /**
     * Errors from an older generation or after release are ignored; otherwise the player goes to
     * IDLE with the error and the base player rebuilds its state.
     */
    public final void onCompatDecoderError(int generation, RuntimeException error) {
        if (released || generation != playbackGeneration) {
            return;
        }
        fallbackError = new PlaybackException("Compatibility decoder operation failed", error, PlaybackException.ERROR_CODE_UNSPECIFIED);
        playbackState = 1;
        invalidateState();
    }

    /**
     * In fitToParent mode with a FrameLayout parent, the view is enlarged so the visible part of
     * the picture fills the parent. For example, parent 1920x1080, video 1920x1088 and visible
     * 1920x1080 give 1920x1088, and top-left gravity pushes the 8 extra rows below the parent's
     * edge.
     */
    public final void updateVideoLayout() {
        Object output = videoOutputTarget;
        if (output instanceof View) {
            View view = (View) output;
            if (fitToParent && videoWidth > 0 && visibleWidth > 0 && visibleHeight > 0
                    && view.getParent() instanceof FrameLayout) {
                View parent = (View) view.getParent();
                if (parent.getWidth() > 0 && parent.getHeight() > 0) {
                    View previousParent = layoutParent;
                    // The parent layout listener follows the view to a new parent, so parent
                    // resizes recompute the size.
                    if (previousParent != parent) {
                        if (previousParent != null) {
                            previousParent.removeOnLayoutChangeListener(parentLayoutListener);
                        }
                        layoutParent = parent;
                        parent.addOnLayoutChangeListener(parentLayoutListener);
                    }
                    int width = (int) Math.ceil((double) parent.getWidth() * videoWidth / visibleWidth);
                    int height = (int) Math.ceil((double) parent.getHeight() * videoHeight / visibleHeight);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                    // 51 = top | left
                    if (layoutParams.width != width || layoutParams.height != height || layoutParams.gravity != 51) {
                        layoutParams.width = width;
                        layoutParams.height = height;
                        layoutParams.gravity = 51;
                        view.setLayoutParams(layoutParams);
                    }
                }
            }
            // In fitToParent mode libVLC is given the parent's size, not the enlarged view's.
            if (fitToParent && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            updateWindowSize(view.getWidth(), view.getHeight());
            return;
        }
        SurfaceHolder holder = surfaceHolder;
        if (holder != null) {
            Rect surfaceFrame = holder.getSurfaceFrame();
            updateWindowSize(surfaceFrame.width(), surfaceFrame.height());
        }
    }

    /**
     * Sends a positive size to libVLC only while the vout is bound. In fitToParent mode a repeat
     * of the last size and aspect flag is skipped; a forced aspect ratio is passed as
     * "width:height", such as "1920:1080", and null otherwise.
     */
    public final void updateWindowSize(int width, int height) {
        if (videoAttached && width > 0 && height > 0) {
            if (fitToParent) {
                if (width == lastWindowWidth && height == lastWindowHeight
                        && forceAspectRatio == lastForceAspectRatio) {
                    return;
                }
                lastWindowWidth = width;
                lastWindowHeight = height;
                lastForceAspectRatio = forceAspectRatio;
            }
            String aspectRatio = forceAspectRatio ? width + ":" + height : null;
            postToExecutor(new VoutUpdateTask(this, width, height, aspectRatio));
        }
    }

    /**
     * Names the VLC helper classes call: runOnPlayerThread/postTask = postToExecutor,
     * onPlaybackFailure = onCompatDecoderError, resumeIfReady = attachVideoOutput,
     * setSurfaceSize/resizeTo = updateWindowSize, refreshLayout = updateVideoLayout,
     * addTracks = addTrackDescriptions, applySubtitleTracks/applyAudioTracks = applySpuTrack/applyAudioTrack.
     */
    public final void runOnPlayerThread(Runnable runnable) {
        postToExecutor(runnable);
    }

    public final void postTask(Runnable runnable) {
        postToExecutor(runnable);
    }

    /** The names PlayerAction (runAsync) and PlayerEventTask (postToPlayer) call: postToExecutor. */
    public final void runAsync(Runnable runnable) {
        postToExecutor(runnable);
    }

    public final void postToPlayer(Runnable runnable) {
        postToExecutor(runnable);
    }

    public final void onPlaybackFailure(int generation, RuntimeException error) {
        onCompatDecoderError(generation, error);
    }

    public final void resumeIfReady() {
        attachVideoOutput();
    }

    public final void setSurfaceSize(int width, int height) {
        updateWindowSize(width, height);
    }

    public final void resizeTo(int width, int height) {
        updateWindowSize(width, height);
    }

    public final void refreshLayout() {
        updateVideoLayout();
    }

    public static void addTracks(ArrayList<Tracks.Group> groups, MediaPlayer.TrackDescription[] descriptions,
            int trackType, int selectedId, IMedia media, VideoSize videoSize) {
        addTrackDescriptions(groups, descriptions, trackType, selectedId, media, videoSize);
    }

    public final void applySubtitleTracks(IMedia media, MediaPlayer.TrackDescription[] spuTracks) {
        applySpuTrack(media, spuTracks);
    }

    public final void applyAudioTracks(IMedia media, MediaPlayer.TrackDescription[] audioTracks) {
        applyAudioTrack(media, audioTracks);
    }

    /**
     * Moves the player to a new generation and IDLE, records the picture counters and gives up
     * audio focus. If a release is still running, its future is returned and no second ReleaseTask
     * is queued; otherwise the pending media goes to a new ReleaseTask whose future becomes
     * preparingFuture.
     */
    public final ListenableFuture releasePlayer() {
        playbackGeneration++;
        PictureStats stats = pictureStats;
        long now = SystemClock.elapsedRealtime();
        stats.record(displayedPictures, lostPictures, now, false);
        preparingFonts = false;
        seekPendingMs = -1L;
        mediaPrepared = false;
        playbackState = 1;
        newlyRenderedFirstFrame = false;
        if (hasAudioFocus) {
            audioManager.abandonAudioFocus(audioFocusListener);
            hasAudioFocus = false;
        }
        if (!preparingFuture.isDone()) {
            return preparingFuture;
        }
        Media media = pendingMedia;
        pendingMedia = null;
        SettableFuture releaseDone = SettableFuture.create();
        preparingFuture = releaseDone;
        playbackExecutor.execute(new ReleaseTask(this, media, releaseDone, 23));
        return releaseDone;
    }

    /**
     * Builds the snapshot the base player publishes: the Media3 commands play/pause, prepare,
     * stop, release, set and change media items, get item, timeline and tracks, set track
     * selection, get and set volume, set video surface and get audio attributes, plus, for
     * liveStream items, seek within the item, seek to default, seek back and seek forward.
     * Defaults are set first and then replaced by the current fields, and at most one playlist
     * item is shown.
     */
    @Override
    public final State getState() {
        SparseBooleanArray commandFlags = new SparseBooleanArray();
        int[] commands = {1, 2, 3, 32, 31, 20, 16, 17, 30, 29, 22, 24, 27, 21};
        for (int command : commands) {
            Assertions.checkState(true);
            commandFlags.append(command, true);
        }
        Assertions.checkState(true);
        Player.Commands commandSet = new Player.Commands.Builder().addAll(commands).build();
        Player.Commands availableCommands = commandSet;
        if (liveStream) {
            // add the seek commands
            SparseBooleanArray seekFlags = new SparseBooleanArray();
            for (int i = 0; i < commandSet.size(); i++) {
                int command = commandSet.get(i);
                Assertions.checkState(true);
                seekFlags.append(command, true);
            }
            int[] seekCommands = {5, 4, 11, 12};
            for (int command : seekCommands) {
                Assertions.checkState(true);
                seekFlags.append(command, true);
            }
            Assertions.checkState(true);
            availableCommands = commandSet.buildUpon().addAll(seekCommands).build();
        }
        State.Builder state = new State.Builder();
        state.setAvailableCommands(Player.Commands.EMPTY);
        state.setPlayWhenReady(false, 1);
        state.setPlaybackState(1);
        state.setPlayerError(null);
        state.setIsLoading(false);
        state.setSeekBackIncrementMs(5000L);
        state.setSeekForwardIncrementMs(15000L);
        state.setMaxSeekToPreviousPositionMs(3000L);
        state.setPlaybackParameters(PlaybackParameters.DEFAULT);
        state.setTrackSelectionParameters(TrackSelectionParameters.DEFAULT);
        state.setAudioAttributes(AudioAttributes.DEFAULT);
        state.setVolume(1.0F);
        state.setVideoSize(VideoSize.UNKNOWN);
        state.setCurrentCues(CueGroup.EMPTY_TIME_ZERO);
        state.setDeviceInfo(DeviceInfo.UNKNOWN);
        state.setSurfaceSize(Size.UNKNOWN);
        state.setNewlyRenderedFirstFrame(false);
        state.setTimedMetadata(new Metadata(-9223372036854775807L, new Metadata.Entry[0]));
        state.setPlaylist(ImmutableList.of());
        state.setPlaylistMetadata(MediaMetadata.EMPTY);
        state.setCurrentMediaItemIndex(-1);
        state.setCurrentAd(-1, -1);
        state.setContentPositionMs(PositionSupplier.getConstant(-9223372036854775807L));
        PositionSupplier zeroPosition = PositionSupplier.ZERO;
        state.setAdPositionMs(zeroPosition);
        state.setContentBufferedPositionMs(PositionSupplier.getConstant(-9223372036854775807L));
        state.setAdBufferedPositionMs(zeroPosition);
        state.setTotalBufferedDurationMs(zeroPosition);
        state.setAvailableCommands(availableCommands);
        // Reason 1 is the user-request reason; isLoading follows the BUFFERING state.
        state.setPlayWhenReady(mediaReady, 1);
        int currentState = playbackState;
        state.setPlaybackState(currentState);
        state.setPlayerError(fallbackError);
        state.setIsLoading(currentState == 2);
        state.setVolume(volume);
        state.setVideoSize(videoSize);
        state.setContentPositionMs(currentPositionMs);
        state.setNewlyRenderedFirstFrame(newlyRenderedFirstFrame);
        state.setTrackSelectionParameters(trackSelection);
        MediaItem item = dataSource;
        if (item != null) {
            MediaItemData.Builder itemData = new MediaItemData.Builder(item.mediaId);
            itemData.setMediaItem(dataSource);
            itemData.setTracks(tracks);
            if (liveStream) {
                itemData.setIsSeekable(true);
                // Milliseconds become microseconds, for example 90000 ms gives 90000000; the check
                // allows C.TIME_UNSET or a value of 0 or more.
                long durationUs = durationMs * 1000L;
                Assertions.checkArgument(durationUs == -9223372036854775807L || durationUs >= 0L);
                itemData.setDurationUs(durationUs);
                itemData.setIsDynamic(false);
            } else {
                itemData.setIsDynamic(true);
                itemData.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().build());
            }
            List<MediaItemData> playlist = Collections.singletonList(itemData.build());
            HashSet<Object> uids = new HashSet<>();
            for (int i = 0; i < playlist.size(); i++) {
                Assertions.checkArgument(uids.add(playlist.get(i).uid), "Duplicate MediaItemData UID in playlist");
            }
            state.setPlaylist(playlist);
        }
        if (fitToParent) {
            state.setSeekBackIncrementMs(15000L);
            state.setSeekForwardIncrementMs(15000L);
        }
        State result = state.build();
        // The first-frame flag goes into one snapshot only.
        newlyRenderedFirstFrame = false;
        return result;
    }

    // The Media3 commands this player lists (setMediaItem, prepare, play/pause, seek, stop,
    // release, video output): a new item replaces the old media, prepare queues its start.
    @Override
    protected final ListenableFuture<?> handleSetMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        // The old media is released first; only the first item is kept, playVersion makes any
        // queued start stale, and C.TIME_UNSET means no start position.
        releasePlayer();
        playVersion++;
        currentItem = dataSource = mediaItems.isEmpty() ? null : mediaItems.get(0);
        seekPendingMs = startPositionMs == C.TIME_UNSET ? -1L : startPositionMs;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected final ListenableFuture<?> handlePrepare() {
        // Without an item, prepare does nothing; otherwise the player enters BUFFERING with the
        // stage clocks reset and a PlayerTask queued with -1 where reopenStream passes a resume
        // position.
        if (currentItem == null) {
            return Futures.immediateVoidFuture();
        }
        mediaPrepared = true;
        active = true;
        compatDecodeStarted = false;
        fallbackError = null;
        playbackState = 2;
        prepareStartMs = SystemClock.elapsedRealtime();
        playStartTime = prepareStartMs;
        displayedMs = 0L;
        firstFrameTime = 0L;
        started = true;
        runCommand(new PlayerTask(this, currentItem, playbackGeneration, -1L));
        // Status snapshots (tracks, time, shown pictures) every 500 ms while the item plays.
        stopStatusPoll();
        statusPoll = new PlayerController(mainHandler, this);
        mainHandler.postDelayed(new PeriodicRefreshTask(0, statusPoll), 500L);
        return Futures.immediateVoidFuture();
    }

    public PlayerController statusPoll;

    /**
     * Marks the running controller as stopped and forgets it; handlePrepare calls this before
     * making a new one so at most one poll is active.
     */
    public final void stopStatusPoll() {
        if (statusPoll != null) {
            statusPoll.stopped = true;
            statusPoll = null;
        }
    }

    @Override
    protected final ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
        setPlaying(playWhenReady);
        return Futures.immediateVoidFuture();
    }

    @Override
    protected final ListenableFuture<?> handleSeek(int mediaItemIndex, long positionMs, int seekCommand) {
        // Negative positions become 0; the seek runs on the player thread and stays pending if it
        // cannot apply yet.
        seekPendingMs = Math.max(0L, positionMs);
        postToExecutor(this::seekToPendingTime);
        return Futures.immediateVoidFuture();
    }

    @Override
    protected final ListenableFuture<?> handleStop() {
        // Stop is a release of the media that keeps the player and its output.
        active = false;
        stopStatusPoll();
        return releasePlayer();
    }

    @Override
    protected final ListenableFuture<?> handleRelease() {
        // Order matters: the release and detach tasks are queued first, released then stops
        // further postToExecutor work, and the final task frees the native player. shutdown still
        // lets every queued task run.
        ListenableFuture<?> done = releasePlayer();
        detachVideoOutput();
        released = true;
        stopStatusPoll();
        appContext.unregisterReceiver(audioFocusReceiver);
        // The native player goes after the queued release tasks; the shared engine through
        // TaskRunner kind 17, another one at once.
        playbackExecutor.execute(() -> {
            vlcPlayer.release();
            // The engine that is still shared is freed through TaskRunner kind 17; an engine that
            // was replaced by a newer player's is freed at once.
            if (sharedEngine == libVlc) {
                new drataren.TaskRunner(17).run();
            } else {
                libVlc.release();
            }
        });
        playbackExecutor.shutdown();
        return done;
    }

    @Override
    protected final ListenableFuture<?> handleSetVolume(float volume) {
        // 0.0 to 1.0 on libVLC's 0 to 100 scale, e.g. 0.5 is 50; audio focus ducks from here.
        this.volume = baseVolume = volume;
        // The lambda reads the parameter, so a later volume change cannot alter a value already
        // queued.
        postToExecutor(() -> vlcPlayer.setVolume(Math.round(volume * 100.0F)));
        return Futures.immediateVoidFuture();
    }

    @Override
    protected final ListenableFuture<?> handleSetTrackSelectionParameters(TrackSelectionParameters parameters) {
        // A new selection (audio language, disabled or overridden tracks) is applied to the playing
        // media on the player thread; the version makes the subtitle choice run again.
        trackSelection = parameters;
        trackSelectionVersion++;
        // Queues PlayerAction kind 4 on the player thread to apply the new selection.
        onTracksChanged();
        return Futures.immediateVoidFuture();
    }

    @Override
    protected final ListenableFuture<?> handleClearVideoOutput(Object videoOutput) {
        // A null output, or the one currently bound, clears the output; clearing another output is
        // ignored.
        if (videoOutput == null || videoOutput == videoOutputTarget) {
            detachVideoOutput();
        }
        return Futures.immediateVoidFuture();
    }

    // Engine state read and written by the player's tasks (PlayerAction, PlayerTask, PlaybackUpdateTask,
    // PlayerEventTask, PlaybackWatchdog) and by the live-TV and DVR screens.
    public boolean autoAspect;
    public boolean autoScale;
    public boolean autonomousLiveVlc;
    public Object activeVout;
    public VideoSize videoGeometry = VideoSize.UNKNOWN;
    public boolean notifyResize;
    public boolean layoutPending;
    public boolean playingBeforeLoss;
    public float baseVolume = 1.0F;
    public int recoverySession = -1;
    public int session;
    public boolean surfaceReady;
    public boolean started;
    public boolean stopPending;
    public boolean mediaActive;
    public MediaItem currentItem;
    public Media media;
    public final Settings settings = new Settings();
    public long statsLastTime;
    public long statsReadBytes;
    public long statsDemuxBytes;
    public int statsStallCount;
    public long mediaStartTime;
    public long statsDecodedVideo;
    public long statsDisplayedPictures;
    public long statsLostPictures;
    public long statsDecodedAudio;
    public long statsPlayedAudio;
    public long statsLostAudio;
    public int statsCorruptedCount;
    public boolean avformatDemux;
    public boolean avformatFallback;
    public boolean tsDemux;
    public boolean lowLatency;
    /**
     * Bumped by handleSetMediaItems and prepareReload.
     */
    public int playVersion;
    public int playState;
    public String lastError;
    /**
     * Completes once the stop queued by prepareReload has run.
     */
    public ListenableFuture<?> stopFuture = Futures.immediateVoidFuture();
    public long lastPositionMs;
    public long progressPositionMs;
    public long positionMs;
    public long startDeadlineMs;
    public boolean liveEdgeHasLimit;
    public long liveEdgeMicros;
    public boolean scaleDirty;
    public Object pendingReload;
    public boolean active;
    public long bufferedAtMs;
    public int pendingRestartId = -1;
    public int streamId;
    public boolean reconnectEnabled;
    public boolean resumeEnabled;
    public long resumePositionMs;
    public long firstVideoOutputAtMs;
    public boolean failurePending;
    public boolean updatePending;
    public long reportedTime;
    public boolean keepVideoSize;
    public long nextCheckTime;
    public boolean videoEnabled = true;
    public long firstFrameTime;
    public long playStartTime;
    public int reenabledGeneration = -1;
    public int reenabledOutputGeneration = -1;
    public int videoReenableCount;
    public boolean videoRendering;
    public long firstDecodeTime;
    public long firstAudioTime;
    public Runnable onFrameDisplayed;
    public boolean videoShown;
    public int playedAudioBuffers;
    public int pendingResumeGeneration = -1;
    public long resumeDeadline;
    public long resumePosition = -1L;
    public long lastPosition;
    public int reloadGeneration = -1;
    public long lastSampleTime;
    public boolean driftCheckEnabled;
    public long lastDriftRecoveryTime;
    public int driftRecoveryCount;
    public boolean codecsSupported = true;
    public long firstTracksTime;
    public boolean playRequested;
    public boolean hasVideoOutput;
    public int droppedFrames;
    public int decodedAudioBuffers;
    public long totalBytes;

    /** Audio languages asked of the engine, e.g. ["deu", "eng"]. */
    public static final class Settings {
        public final ArrayList<String> audioLanguages = new ArrayList<>();
    }

    /** The engine of the newest player; the font warm-up (WorkerTask kind 8) uses it instead of a temporary one. */
    public static volatile LibVLC sharedEngine;

    /** The LibVLC instance shared by every player, or null before the first one is created. */
    public static LibVLC sharedLibVlc() {
        return sharedEngine;
    }

    /** Frees the shared LibVLC engine (TaskRunner kind 17). */
    public static void releaseEngine() {
        // Read then cleared, so a second call finds null and does not release the engine again.
        LibVLC engine = sharedEngine;
        sharedEngine = null;
        if (engine != null) {
            engine.release();
        }
    }

    public final void refreshState() {
        // Player thread, before each status snapshot: the position and the counters the live
        // screen's watchdog samples (PlaybackMonitor), e.g. decoded 250 and lost 3 pictures.
        playRequested = mediaReady;
        // Negative times from libVLC are clamped to 0 before they become the reported position.
        hasVideoOutput = vlcPlayer.getVLCVout().areViewsAttached();
        positionMs = Math.max(0L, vlcPlayer.getTime());
        currentPositionMs = positionMs;
        Media current = pendingMedia;
        // Counters are read only while a media is pending; otherwise the old values stay.
        IMedia.Stats stats = current == null ? null : current.getStats();
        if (stats != null) {
            decodedPictures = stats.decodedVideo;
            droppedFrames = stats.lostPictures;
            decodedAudioBuffers = stats.decodedAudio;
            totalBytes = stats.readBytes;
        }
    }

    public final void updateSubtitleTracks(IMedia media, MediaPlayer.TrackDescription[] tracks) {
        applySpuTrack(media, tracks);
    }

    public final void updateAudioTracks(IMedia media, MediaPlayer.TrackDescription[] tracks) {
        applyAudioTrack(media, tracks);
    }

    public final void onSurfaceDestroyed() {
        detachVout();
    }

    public final void releaseVideo() {
        detachVout();
    }

    public final void setPlaying(boolean playing) {
        // The flag is set at once and the native play or pause follows on the player thread.
        mediaReady = playing;
        if (playing) {
            startPlayback();
        } else {
            postToExecutor(vlcPlayer::pause);
        }
        invalidateState();
    }

    public final void restartDecoder() {
        // The video decoder stalled on a live surface: its track is turned off and on again, and
        // the output must show pictures again within 3 s (PlaybackUpdateTask watches it).
        pendingResumeGeneration = surfaceAttachCount;
        resumeDeadline = SystemClock.elapsedRealtime() + 3000L;
        postToExecutor(() -> {
            vlcPlayer.setVideoTrackEnabled(false);
            vlcPlayer.setVideoTrackEnabled(true);
        });
    }

    public final void reopenStream() {
        // The stream itself stopped: the current item is opened again, a seekable one where it was.
        MediaItem item = currentItem;
        if (item != null && !released) {
            prepareReload();
            // Only liveStream items resume where they were (at least 0); others restart with -1.
            runCommand(new PlayerTask(this, item, playbackGeneration, liveStream ? Math.max(0L, currentPositionMs) : -1L));
        }
        invalidateState();
    }

    public final void checkPlayback() {
        // The start watch (PlayerTask set startDeadlineMs): a play whose time has not moved 10 s
        // after it was queued fails, so the screen can recover.
        if (!mediaActive || startDeadlineMs == 0L) {
            return;
        }
        long position = Math.max(0L, vlcPlayer.getTime());
        // Any movement of the time ends the watch; otherwise the error is raised on the main
        // thread with the current generation once the deadline passes.
        if (position != progressPositionMs) {
            progressPositionMs = position;
            startDeadlineMs = 0L;
        } else if (SystemClock.elapsedRealtime() > startDeadlineMs) {
            startDeadlineMs = 0L;
            int generation = playbackGeneration;
            mainHandler.post(() -> failPlayback(generation, new IllegalStateException("VLC did not start within 10 s")));
        }
    }

    public final void stopPlayback() {
        // A stop asked for while the media was starting (PlayerAction 1): the media is stopped.
        stopPending = false;
        mediaActive = false;
        playState = 0;
        vlcPlayer.stop();
    }

    public final void updateStatus() {
        // The snapshot is taken on the calling thread and published on the main thread.
        refreshState();
        mainHandler.post(this::publishState);
    }

    public final void onTracksUpdated() {
        invalidateState();
    }

    public final void onPlaybackError(int generation, IllegalStateException error) {
        onCompatDecoderError(generation, error);
    }

    public final ListenableFuture<?> submit(PlayerAction action) {
        // Runs the action on the player handler; the future tells PlayerTask whether it failed.
        var task = com.google.common.util.concurrent.ListenableFutureTask.create(action, null);
        mainHandler.post(task);
        return task;
    }

    public final void applySettings() {
        // The DVR's live edge: with a limit, the capture so far is a seekable item of that length
        // (e.g. 90000 ms buffered); the value is in ms.
        if (liveEdgeHasLimit) {
            liveStream = true;
            durationMs = Math.max(0L, liveEdgeMicros);
        }
        invalidateState();
    }

    public final void refreshScale() {
        // The window size is sent to libVLC again, even when unchanged.
        lastWindowWidth = 0;
        lastWindowHeight = 0;
        updateVideoLayout();
    }

    public final void onTracksChanged() {
        postToExecutor(new PlayerAction(this, 4));
    }

    public final void onVideoOutput() {
        // The "vout" stage of appendDiagnostics: the first video output of this prepare.
        if (voutReadyMs == 0L) {
            voutReadyMs = SystemClock.elapsedRealtime();
        }
    }

    public final void publishState() {
        invalidateState();
    }

    public final void failPlayback(int generation, IllegalStateException error) {
        onCompatDecoderError(generation, error);
    }

    public final void prepareReload() {
        // Before the same item is played again: a newer play version makes a queued start stale,
        // and the media is stopped on the player thread; the reload's PlayerTask waits for that.
        // Like a prepare, a reload starts clean: an earlier error is cleared as it leaves idle.
        playVersion++;
        mediaActive = false;
        fallbackError = null;
        playbackState = 2;
        displayedMs = 0L;
        firstFrameTime = 0L;
        // If the executor is already shut down, the future completes at once so the reload's
        // PlayerTask does not wait forever.
        SettableFuture<Object> stopped = SettableFuture.create();
        stopFuture = stopped;
        try {
            playbackExecutor.execute(() -> {
                vlcPlayer.stop();
                stopped.set(null);
            });
        } catch (RejectedExecutionException e) {
            stopped.set(null);
        }
    }

    public final void runCommand(PlayerTask task) {
        postToExecutor(task);
    }

    public final void refreshVideoOutput() {
        // The video track is there but the output did not resume: the vout is attached again.
        detachVout();
        attachVideoOutput();
    }

    public final void scheduleCommand(Runnable command) {
        postToExecutor(command);
    }

    public final void updateState() {
        invalidateState();
    }
}
