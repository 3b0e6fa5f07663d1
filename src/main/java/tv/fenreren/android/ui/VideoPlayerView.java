/*
 * Hosts one media3 PlayerView and drives a Player that MediaHelper builds for decoder types 0 and
 * 1 and VlcPlayers builds for type 2, reading the source through a VodRelay that registers the
 * URL. The constructor builds the watchdogs, relay and view, runs startPlayback, then creates the
 * subtitle controller; later restarts call startPlayback again. Every start and every close bumps
 * sessionId, and onFrameRendered ignores callbacks that carry an older number. saveResumePosition,
 * onHostPause and close write progress to the tracker, while updateKeepScreenOn mirrors whether
 * playback is active to the screen flag and keepScreenOnCallback.
 */
package tv.fenreren.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.google.common.collect.ImmutableList;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.callback.MediaHelper;
import app.control.ProxyRequests;
import app.foreground.Checks;
import app.playback.HoldTimer;
import app.playback.ProgressWatchdog;
import app.playback.VideoOutputMonitor;
import app.proxy.VodRelay;
import app.control.SupportUtils;
import telemetry.PlaybackTracker;
import tv.fenreren.android.MainActivity;
import vlc.VlcPlayers;

public final class VideoPlayerView
        extends FrameLayout
        implements AutoCloseable {
    /**
     * Copied into stallTimeoutMs by every startPlayback, so each new session gets 25 seconds of
     * startup buffering.
     */
    private static final long STARTUP_BUFFER_TIMEOUT_MS = 25000L;
    public final PlaybackTracker analytics;
    public final Activity activity;
    public final ProgressWatchdog seekStats;
    public final VideoOutputMonitor playbackStats;
    public final NativeSubtitleController controller;
    /**
     * Replaced by each startPlayback and null until a creation succeeds, which saveResumePosition,
     * close and start check for.
     */
    public Player player;
    public final PlayerTask errorAction;
    public PlayerConsumer keepScreenOnCallback;
    public PlayerConsumer fillModeListener;
    public PlaybackStateListener stateListener;
    public final String mimeExtension;
    public long lastActivityMs;
    public final PlaybackProgressTracker progressTracker;
    public final VodRelay mediaSource;
    public final Handler mainHandler;
    public final String sessionTag;
    public final HoldTimer holdTimer;
    /** The names the tick and event listeners use: audioStartupWatchdog == holdTimer, audioStallWatchdog == seekStats. */
    public final HoldTimer audioStartupWatchdog;
    public final ProgressWatchdog audioStallWatchdog;
    public final long bufferTimeoutMs;
    public MediaItem mediaItem;
    public PlayerTask retryAction;
    public PlayerView playerView;
    /**
     * Bumped by each startPlayback and by close; onFrameRendered drops callbacks whose captured
     * number differs.
     */
    public int sessionId;
    /**
     * -1 until startPlayback runs; 0 and 1 build MediaHelper players, and 2 and above build
     * VlcPlayers ones.
     */
    public int decoderType;
    public long startPositionMs;
    public long stallTimeoutMs;
    public long lastSeekMs;
    public boolean wasPlaying;
    public boolean isStalled;
    /**
     * Play intent kept while the host is paused; start and startPlayback apply it only when
     * hostPaused is false.
     */
    public boolean wantsToPlay;
    public boolean firstFrameSeen;
    public boolean hostPaused;
    public boolean released;
    /**
     * Set by reportInitError so later errors are ignored until the next start; updateKeepScreenOn
     * also treats it as active playback.
     */
    public boolean retryPending;
    public boolean errorShown;
    public boolean frameRendered;
    public long lastPositionMs;
    /** Asked when native playback stalls or fails reading; true means it reloads the stream at a lower resolution. */
    public DecoderFallback decoderFallback;
    /** Given the new state when the fullscreen button is clicked. */
    public PlayerConsumer fullscreenListener;

    /**
     * Builds the watchdogs, relay and view, then starts playback at startPosition at once;
     * startPaused only clears the initial play intent. The order matters: startPlayback runs
     * before controller is assigned, so its syncPlayer step is skipped on this first call.
     */
    public VideoPlayerView(MainActivity mainActivity, String url, String referer, String origin, long startPosition, long bufferTimeout, boolean startPaused, PlaybackProgressTracker progressTracker, PlaybackTracker analytics, PlayerTask errorAction, Map headers, String contentType, String sessionTag)
            throws UnknownHostException {
        super(mainActivity);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // -1 means no decoder has been chosen yet; currentDecoderName reports it with the VLC
        // label.
        this.decoderType = -1;
        this.holdTimer = new HoldTimer();
        this.seekStats = new ProgressWatchdog();
        this.audioStartupWatchdog = holdTimer;
        this.audioStallWatchdog = seekStats;
        VideoOutputMonitor monitor = new VideoOutputMonitor();
        monitor.startedAtMs = -1L;
        monitor.firstFrameAtMs = -1L;
        monitor.lastFrameAtMs = -1L;
        monitor.lastCheckAtMs = -1L;
        monitor.videoWidth = -1;
        monitor.videoHeight = -1;
        monitor.outputWidth = -1;
        monitor.outputHeight = -1;
        this.playbackStats = monitor;
        this.lastActivityMs = SystemClock.elapsedRealtime();
        PlayerTickTask initTask = new PlayerTickTask(this, 1);
        // Only 1 to 32 letters, digits or hyphens survive: "en" or "pt-BR" is kept, while "en_US"
        // or null becomes "", which turns off the preferred audio language.
        this.sessionTag = (sessionTag == null || !sessionTag.matches("[a-zA-Z0-9-]{1,32}")) ? "" : sessionTag;
        this.activity = mainActivity;
        this.progressTracker = progressTracker;
        this.analytics = analytics;
        this.errorAction = errorAction;
        this.bufferTimeoutMs = bufferTimeout;
        VodRelay.parseMediaUrl(url);
        VodRelay vodRelay = new VodRelay(referer, origin, headers, url);
        this.mediaSource = vodRelay;
        synchronized (vodRelay) {
            // Only the media type before any parameters counts: "Application/X-MPEGURL;
            // charset=utf-8" becomes ".m3u8" and "video/mp4" becomes ".mp4", while anything else,
            // or null, passes null to registerUrl.
            String extLc = (contentType == null) ? "" :
                    contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            String forced = (extLc.equals("application/vnd.apple.mpegurl") || extLc.equals("application/x-mpegurl")) ? ".m3u8" :
                    extLc.equals("video/mp4") ? ".mp4" : null;
            // The returned value is what startPlayback later parses as the player's URI.
            this.mimeExtension = vodRelay.registerUrl(url, forced);
        }
        boolean isApi21 = (Build.VERSION.SDK_INT == 21);
        // The last flag is true only on API 21, and only when Checks.avoidTextureView() is false.
        PlayerView playerView = SupportUtils.inflatePlayerView(mainActivity,
                this,
                isApi21 && !Checks.avoidTextureView()
        );
        this.playerView = playerView;
        playerView.setShowSubtitleButton(true);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setControllerAutoShow(true);
        playerView.setControllerShowTimeoutMs(3000);
        addView(playerView, new LayoutParams(-1, -1));
        progressTracker.saveProgress(startPosition, bufferTimeout, false);
        // API 21 starts on decoder type 2, and every other level starts on type 0.
        startPlayback(isApi21 ? 2 : 0, startPosition, !startPaused);
        this.controller = new NativeSubtitleController(mainActivity, this, playerView,
                new PlayerSupplier(this)
        );
        // Posted rather than run, so the first tick comes on a later main-loop turn; close drops
        // it if it is still queued.
        mainHandler.post(initTask);
    }

    /**
     * At most one follow-up per session: a closed view or a pending retry returns early. A failure
     * on decoder type 0 first removes the stored "software" decoder preference.
     */
    public final void reportInitError(String key) {
        if (released || retryPending) return;
        if (decoderType == 0) {
            activity.getSharedPreferences("vod_decoder_preference_v1", 0)
                    .edit().remove("software").apply();
        }
        retryPending = true;
        DeferredPlayerAction viewFailed = new DeferredPlayerAction(7, this, key);
        // Posted so the follow-up runs after the failing call has unwound, carrying a key such as
        // "initialization_error".
        mainHandler.post(viewFailed);
    }

    @Override
    public final void close() {
        if (released) return;
        // Must come before released = true, since saveResumePosition returns early once released
        // is set.
        saveResumePosition();
        released = true;
        if (controller != null) controller.close();
        // released is true now, so this always clears keep-screen-on and reports false to the
        // callback.
        updateKeepScreenOn();
        // Any callback still holding the old session number now fails its check.
        sessionId++;
        // A null token removes every pending runnable and message, including the init tick and any
        // deferred actions.
        mainHandler.removeCallbacksAndMessages(null);
        playerView.setPlayer(null);
        if (player != null) player.release();
        mediaSource.close();
    }

    /**
     * Any value other than 0 or 1, including the initial -1, yields the VLC label.
     */
    public final String currentDecoderName() {
        if (decoderType == 0) return "android_software";
        if (decoderType == 1) return "android_native";
        return "vlc_software_safe";
    }

    /**
     * Acts only for the live session: runs retryAction if one is set, then reports the engine name
     * with "_frame" added, for example "android_native_frame" for type 1.
     */
    public final void onFrameRendered(int callbackSessionId) {
        if (released || callbackSessionId != sessionId) return;
        frameRendered = true;
        PlayerTask action = this.retryAction;
        if (action != null) action.run();
        String str = "_frame";
        analytics.onStarted(currentDecoderName().concat(str));
    }

    /**
     * Runs once per pause, guarded by hostPaused. Progress is saved before the player is paused,
     * and the player's playWhenReady is copied into wantsToPlay before being forced off, so start
     * can restore it.
     */
    public final void onHostPause() {
        if (hostPaused) return;
        saveResumePosition();
        hostPaused = true;
        playbackStats.reset();
        if (player != null) {
            wantsToPlay = player.getPlayWhenReady();
            player.setPlayWhenReady(false);
        }
        updateKeepScreenOn();
    }

    /**
     * Example: at 120000 of 3600000 ms with playback ended (state 4), the tracker gets watched =
     * true; any other state gives false.
     */
    public final void saveResumePosition() {
        if (released || player == null) return;
        long currentPosition = player.getCurrentPosition();
        long duration = player.getDuration();
        // state 4: playback ended
        boolean watched = player.getPlaybackState() == 4;
        progressTracker.saveProgress(currentPosition, duration, watched);
    }

    /**
     * Starts a new session with decoderVariant. It resets the per-session flags and watchdogs,
     * creates the player, and attaches it to the view, the controller and a session-tagged
     * listener. It then loads the media item, seeks and applies the play intent. Any exception or
     * LinkageError along the way goes to reportInitError.
     */
    public final void startPlayback(int decoderVariant, long startPosition, boolean playWhenReady) {
        if (released) return;
        decoderType = decoderVariant;
        // Computed first so that every runnable and listener created below captures the new
        // number.
        int session = sessionId + 1;
        sessionId = session;
        // Cleared so that reportInitError can fire again for this session.
        retryPending = false;
        frameRendered = false;
        lastPositionMs = 0L;
        holdTimer.holdStartTime = -1L;
        holdTimer.triggered = false;
        playbackStats.reset();
        seekStats.reset();
        startPositionMs = startPosition;
        wantsToPlay = playWhenReady;
        firstFrameSeen = false;
        stallTimeoutMs = STARTUP_BUFFER_TIMEOUT_MS;
        lastActivityMs = SystemClock.elapsedRealtime();
        try {
            if (decoderType < 2) {
                IndexedRunnable onError = new IndexedRunnable(this, session, 0);
                // decoderType 0 passes true for the flag and 1 passes false; the error runnable
                // holds the session and index 0.
                player = MediaHelper.createPlayer(activity, decoderType == 0, onError);
            } else {
                IndexedRunnable onVideoSizeChanged = new IndexedRunnable(this, session, 1);
                // Tells VlcPlayers whether the view renders into a TextureView.
                boolean textureSurface = playerView.getVideoSurfaceView() instanceof TextureView;
                player = VlcPlayers.create(activity, bufferTimeoutMs, onVideoSizeChanged, textureSurface);
            }
            Player player = this.player;
            // A non-empty sessionTag becomes the preferred audio language for track selection.
            if (!sessionTag.isEmpty()) {
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage(sessionTag).build());
            }
            playerView.setPlayer(player);
            // controller is null on the constructor's call, so only restarts resync it.
            if (controller != null) controller.syncPlayer();
            player.addListener(new VodPlayerListener(this, session));
            String name = currentDecoderName();
            analytics.attempt.engine = name;
            PlaybackTracker playbackTracker = analytics;
            playbackTracker.startRequest("automatic_recovery", "same_media_".concat(currentDecoderName()));
            MediaItem mediaItem = this.mediaItem;
            // A stored mediaItem is reused; otherwise one is built from mimeExtension with empty
            // clipping, live, metadata and subtitle settings.
            if (mediaItem == null) {
                String url = mimeExtension;
                MediaItem defaultItem = MediaItem.EMPTY;
                MediaItem.ClippingConfiguration.Builder clippingBuilder = new MediaItem.ClippingConfiguration.Builder();
                ImmutableList emptyList = ImmutableList.of();
                ImmutableList emptyImmutable = ImmutableList.of();
                List streamKeys = Collections.EMPTY_LIST;
                ImmutableList subtitleConfigs = ImmutableList.of();
                MediaItem.LiveConfiguration.Builder liveBuilder = new MediaItem.LiveConfiguration.Builder();
                MediaItem.RequestMetadata requestMetadata = MediaItem.RequestMetadata.EMPTY;
                Uri uri = url == null ? null : Uri.parse(url);
                // -9223372036854775807L marks an unset time
                MediaItem.Builder localConfig = new MediaItem.Builder().setUri(uri)
                        .setStreamKeys(streamKeys).setSubtitleConfigurations(subtitleConfigs).setImageDurationMs(-9223372036854775807L);
                mediaItem = localConfig.setMediaId("")
                        .setClippingConfiguration(clippingBuilder.build())
                        .setLiveConfiguration(liveBuilder.build())
                        .setMediaMetadata(MediaMetadata.EMPTY)
                        .setRequestMetadata(requestMetadata)
                        .build();
            }
            player.setMediaItem(mediaItem);
            player.prepare();
            // Only positive positions seek, so 0 starts from the default position.
            if (startPosition > 0L) {
                player.seekTo(startPosition);
            }
            // Playback never auto-starts while the host is paused, but the intent is kept in
            // wantsToPlay.
            player.setPlayWhenReady(playWhenReady && !hostPaused);
            wantsToPlay = playWhenReady;
            updateKeepScreenOn();
        } catch (Exception | LinkageError ignored) {
            reportInitError("initialization_error");
        }
    }

    /**
     * Records the season, episode and id on the subtitle controller, and resets its subtitles only
     * when one of them changes. Example: calling again with the same 2, 5, "tt0133093" just
     * rewrites the fields and returns.
     */
    public final void applySubtitleSelection(int season, int episode, String imdbId) {
        NativeSubtitleController controller = this.controller;
        if (controller == null) return;

        // A null id is stored as "", so null and "" count as the same id.
        String imdbIdOrEmpty = (imdbId != null) ? imdbId : "";
        boolean episodeChanged = true;
        if (imdbIdOrEmpty.equals(controller.imdbId)
                && controller.season == season
                && controller.episode == episode) {
            episodeChanged = false;
        }

        controller.imdbId = imdbIdOrEmpty;
        controller.season = season;
        controller.episode = episode;

        if (!episodeChanged) return;

        controller.requestId++;
        controller.taskRunner.cancelAll();

        // Clear state
        List cues = controller.cues = Collections.EMPTY_LIST;
        controller.sourceName = "";
        controller.timingOffsetMs = 0L;
        controller.timingNote = "";
        // Disabled only when "enabled" is stored as false, so with no stored value subtitles stay
        // enabled. Auto search below still needs the value stored as true and an id of "tt" plus 7
        // to 10 digits: "tt0133093" matches, "tt123" does not.
        controller.disabled = controller.prefs.contains("enabled")
                && !controller.prefs.getBoolean("enabled", false);

        controller.subtitleView.setCues(cues);

        AlertDialog dialog = controller.dialog;
        if (dialog != null) {
            ProxyRequests.dismissQuietly(dialog);
            controller.dialog = null;
        }

        controller.applyTrackSelection(controller.playerHolder.player.player, true);

        // If enabled and the id looks like an IMDb id, trigger search
        if (controller.prefs.getBoolean("enabled", false)
                && controller.imdbId.matches("tt[0-9]{7,10}")) {
            controller.startAutoSearch();
        }
    }

    /**
     * Example: a player with playWhenReady true in idle state 1 keeps the screen on only while a
     * retry is pending. A paused, host-paused, released or absent player turns it off.
     */
    public final void updateKeepScreenOn() {
        // states 2 and 3: buffering and ready
        boolean keepOn = !released &&
                !hostPaused &&
                player != null &&
                player.getPlayWhenReady() &&
                (retryPending ||
                        player.getPlaybackState() == 2 ||
                        player.getPlaybackState() == 3);
        setKeepScreenOn(keepOn);
        PlayerConsumer callback = keepScreenOnCallback;
        if (callback != null) callback.accept(keepOn);
    }

    /** Starts the prepared player once the pane has set its listeners. */
    public final void start() {
        if (released || player == null) return;
        player.setPlayWhenReady(wantsToPlay && !hostPaused);
        updateKeepScreenOn();
    }

    /** Recreates the player at the current position after a decoder error. */
    public final void reinitPlayer() {
        // The next decoder of the chain takes over at the current position.
        new DeferredPlayerAction(7, this, "playback_error").run();
    }
}
