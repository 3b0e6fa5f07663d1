/*
 * Plays either a saved recording's local playlist or the live pause buffer of the running
 * DvrService capture, with a top bar and a bottom control panel drawn over the video. A 500 ms
 * tick loop polls the service, prepares the player once the buffer holds enough segments,
 * refreshes the seek bar, status and record button, and hides the controls after inactivity. For
 * live playback, positions are kept in pausedAnchor as buffer-absolute milliseconds (lastRemoved
 * plus player position), so pauses and backgrounding survive eviction of old segments. Playback
 * starts on ExoPlayer; a decoder error triggers one retry with hardwareOnlyVideo set on the codec
 * selector, and a stall or an expired retry deadline switches to LiveVlcPlayer through
 * useCompatibility.
 */
package tv.fenreren.android.livetv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.Player.Listener;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import drataren.TaskRunner;
import device.TvUtils;
import app.playback.Checkpoint;
import app.playback.HardwareOnlyCodecSelector;
import app.playback.ProgressWatchdog;
import app.playback.PlayerRenderersFactory;
import app.foreground.Checks;
import androidx.media3.exoplayer.ExoPlayer.Builder;
import androidx.media3.exoplayer.DecoderCounters;
import tv.fenreren.android.R;
import tv.fenreren.android.ui.PlayerGestureHandler;
import tv.fenreren.android.ui.ThemeUtils;
import app.control.SupportUtils;

import java.io.File;
import java.util.Locale;

public final class DvrPlayerActivity extends Activity {
    /**
     * Step for the −30s/+30s buttons and the rewind and fast-forward keys; skip clamps the result
     * to [0, duration − 1000].
     */
    private static final long SKIP_MILLIS = 30_000L;
    /**
     * Length of the countdown that recoverPlayback arms after the decoder retry;
     * checkSoftwareRecovery subtracts only time spent playing from it.
     */
    private static final long SOFTWARE_RECOVERY_MILLIS = 15_000L;
    /**
     * Recording id from the intent; null selects live playback of whatever capture
     * DvrService.instance holds.
     */
    private String id;
    /**
     * The active player, exo at first and vlc after the switch; every control goes through this
     * field so it keeps working after the switch.
     */
    private Player player;
    private TextView title;
    private TextView status;
    private SeekBar seek;
    private Button play;
    private Button record;
    private ExoPlayer exo;
    private LiveVlcPlayer vlc;
    /**
     * Given to the renderers factory in onCreate, so setting hardwareOnlyVideo here changes the
     * codecs the next ExoPlayer prepare picks.
     */
    private final HardwareOnlyCodecSelector recoveryCodecs = new HardwareOnlyCodecSelector();
    /**
     * Capture service seen by the last tick; compared by identity so a newly started capture
     * resets playback.
     */
    private DvrService capture;
    /**
     * Milliseconds evicted from the buffer at the last tick; adding the player position gives a
     * buffer-absolute position.
     */
    private long lastRemoved;
    /**
     * Playable length in milliseconds: the buffer's available time, the stored recording length,
     * or the player's own duration once it reports one.
     */
    private long duration;
    /**
     * Buffer-absolute point to return to; e.g. lastRemoved 60000 and position 20000 store 80000,
     * and once eviction reaches 70000 resuming seeks to 80000 − 70000 = 10000.
     */
    private long pausedAnchor;
    private File file;
    /**
     * Set by prepare so repeated ready ticks load the media only once; cleared when a new capture
     * appears.
     */
    private boolean prepared;
    private boolean paused;
    private boolean backgrounded;
    private boolean closing;
    /**
     * Set when eviction passed the paused point; the status shows the pause-exceeded message until
     * a seek, skip or resume clears it.
     */
    private boolean expired;
    private boolean dragging;
    /**
     * Allows one decoder retry per capture; the tick clears it when a different capture starts.
     */
    private boolean softwareDecoderTried;
    /**
     * Blocks re-entry into useCompatibility and recoverPlayback while the switch to VLC is
     * running.
     */
    private boolean compatibilityStarting;
    /**
     * Given one sample per tick while ExoPlayer is the player; returns true when it judges video
     * output stalled.
     */
    private final ProgressWatchdog clockWatchdog = new ProgressWatchdog();
    /**
     * Countdown state: sampleTime is the remaining milliseconds (0 means disarmed), lastSampleTime
     * the last tick time, anchorTime the position at the retry and count the baseline
     * rendered-frame count (−1 until the first sample).
     */
    private final Checkpoint softwareDeadline = new Checkpoint();
    private FrameLayout canvas;
    private PlayerView view;
    private OnBackInvokedCallback modernBack;
    private DvrFullscreenWindow fullscreenWindow;
    private View controlsTop, controlsBottom;
    /**
     * Main-thread handler that runs tick and the dialogs' follow-ups; onDestroy clears all its
     * callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private PlayerGestureHandler swipeControls;

    // Time of the last user input; the tick loop hides the controls after a while.
    private long lastInteraction = SystemClock.elapsedRealtime();

    /**
     * Runs on the main thread and reposts itself every 500 ms until closing is set.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (closing) return;
            // Live playback (no recording id) follows the current capture service.
            if (id == null) {
                DvrService active = DvrService.instance;
                if (active != null) {
                    // A different capture started: reset playback state for it.
                    if (capture != null && capture != active) {
                        player.stop();
                        softwareDeadline.sampleTime = 0L;
                        softwareDecoderTried = false;
                        recoveryCodecs.hardwareOnlyVideo = false;
                        // If the old capture had switched to VLC, release it and return to
                        // ExoPlayer on a new PlayerView.
                        if (vlc != null) {
                            vlc.release();
                            vlc = null;
                            replaceVideoView();
                            player = exo;
                            view.setPlayer(exo);
                            applyVideoScale();
                        }
                        // Clearing prepared and file lets the ready check below prepare the new
                        // capture's playlist from scratch.
                        prepared = false;
                        file = null;
                        pausedAnchor = 0;
                        lastRemoved = 0;
                        expired = false;
                    }
                    capture = active;
                    title.setText(active.channelName);
                    if (active.capture != null) {
                        duration = active.capture.getAvailableMillis();
                        long removed = active.capture.getEvictedMillis();
                        // Old footage was evicted past the stored point while paused or in the
                        // background: that point is gone, so jump to the oldest footage (position
                        // 0) and move the anchor to the eviction mark.
                        if (removed > pausedAnchor && (paused || backgrounded)) {
                            expired = true;
                            pausedAnchor = removed;
                            player.seekTo(0);
                        }
                        lastRemoved = removed;
                        SegmentRecorder store = active.capture;
                        boolean ready;
                        // The segment list is read under the recorder's lock; ready needs two
                        // segments, or a single one once the recorder is closed.
                        synchronized (store) {
                            ready = store.segments.size() >= 2 || (store.closed && !store.segments.isEmpty());
                        }
                        // Prepare once the playlist has enough media.
                        if (ready) {
                            file = active.capture.getIndexFile();
                            // prepare returns at once when already prepared, so only the first
                            // ready tick loads the playlist.
                            prepare();
                        }
                    }
                    record.setEnabled(active.capture != null);
                    // A non-empty recordingKey means a recording is running: red text and a stop
                    // label.
                    record.setTextColor(active.recordingKey.isEmpty() ? ThemeUtils.colorTextPrimary : 0xFFFF6E78);
                    record.setText(active.recordingKey.isEmpty() ? "● Record" : "■ Stop recording");
                    // While dragging, the status keeps the seek preview written by
                    // onProgressChanged.
                    if (!dragging) status.setText(expired
                            ? "Your pause exceeded the buffer. Resume from the oldest available footage."
                            : active.statusText + " · " + (paused ? "Paused · " : "") +
                            time(duration) + " available");
                } else {
                    // Service gone: the message depends on whether this activity ever saw a
                    // capture and whether that capture timed out.
                    record.setEnabled(false);
                    record.setText("Capture ended");
                    if (!dragging) status.setText(capture == null ? "No live capture. Choose a channel in Live TV."
                            : capture.timedOut ? capture.statusText : "Capture ended · saved footage is in My Recordings");
                }
            }
            // Runs for both live and recording playback, before the player's duration is read.
            checkSoftwareRecovery();
            if (player != null) {
                long liveDuration = player.getDuration();
                // The second value is the player's "unset" time.
                if (liveDuration > 0 && liveDuration != -9223372036854775807L) duration = liveDuration;
                // Keeps VLC's live-edge limit in step with the growing duration on each tick.
                if (vlc != null) {
                    vlc.liveEdgeHasLimit = true;
                    vlc.liveEdgeMicros = Math.max(0L, duration);
                    vlc.applySettings();
                }
                // Playback state 4: ended.
                play.setText(player.getPlaybackState() == 4 ? "↻ Replay"
                        : paused ? "▶ Resume" : "Ⅱ Pause");
                // The seek bar runs 0..10000; e.g. position 30000 of duration 120000 gives 2500,
                // and min caps positions past the end at 10000.
                if (!dragging && duration > 0)
                    seek.setProgress((int) Math.min(10_000, player.getCurrentPosition() * 10_000 / duration));
                // For recordings the status shows position and length instead of capture status.
                if (id != null && !dragging) status.setText(time(player.getCurrentPosition()) + " / " + time(duration) + " · On this device");
            }
            // Auto-hide only while actually playing, not paused, not dragging and after 3.5 s
            // without input.
            if (player != null && player.isPlaying() && !paused && !dragging &&
                    SystemClock.elapsedRealtime() - lastInteraction > 3500) hideControls();
            main.postDelayed(this, 500);
        }
    };

    /**
     * Builds a styled control button whose click first calls wake, showing the controls and
     * resetting the auto-hide timer, then runs the given action.
     */
    private Button action(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setTextSize(14);
        button.setTextColor(ThemeUtils.colorTextPrimary);
        button.setBackground(ThemeUtils.createRoundedDrawable(ThemeUtils.colorSurfaceHigh, 14, this));
        button.setOnClickListener(v -> {
            wake();
            action.run();
        });
        button.setOnFocusChangeListener((v, hasFocus) -> FocusHelper.applyFocus(v, hasFocus));
        return button;
    }

    /**
     * Chooses fit for ExoPlayer and fill for VLC, applies it to the PlayerView and its content
     * frame and requests layout; called after each change of player or view.
     */
    private void applyVideoScale() {
        int mode = vlc == null
                ? AspectRatioFrameLayout.RESIZE_MODE_FIT
                : AspectRatioFrameLayout.RESIZE_MODE_FILL;
        if (this.view != null) {
            this.view.setResizeMode(mode);
            AspectRatioFrameLayout frame =
                    (AspectRatioFrameLayout) this.view.findViewById(R.id.exo_content_frame);
            if (frame != null) {
                frame.setResizeMode(mode);
                frame.requestLayout();
            }
        }
        // Also set the player's video scaling mode to scale-to-fit.
        if (this.exo != null) {
            ExoPlayer platform = this.exo;
            platform.setVideoScalingMode(1);
        }
        // VLC's own scale is refreshed only when flagged dirty, and the flag is cleared first.
        if (vlc != null && vlc.scaleDirty) {
            vlc.scaleDirty = false;
            vlc.refreshScale();
        }
    }

    /**
     * Does two checks per tick. While ExoPlayer plays, the watchdog gets position, rendered frames
     * and buffered duration and may trigger the VLC switch. After a decoder retry, the countdown
     * in softwareDeadline runs and switches to VLC if it expires before video advances.
     */
    private void checkSoftwareRecovery() {
        if (!closing && player == exo) {
            ExoPlayer py = exo;
            DecoderCounters video = py.getVideoDecoderCounters();
            if (video != null) {
                synchronized (video) {
                }
            }
            ExoPlayer poll = exo;
            Format v = poll.getVideoFormat();
            // Visible, ready and playing with a video track: let the watchdog judge
            // whether video output has stalled.
            boolean videoStalled;
            // Stall judging needs the video visible, the player playing and in state 3 (ready).
            if (!paused && !backgrounded && !dragging && canvas.isShown()
                    && exo.isPlaying() && exo.getPlaybackState() == 3) {
                ExoPlayer state = exo;
                // Only with no player error, a known video format without DRM data and a selected
                // video track (type 2).
                videoStalled = state.getPlayerError() == null && v != null && v.drmInitData == null
                        && exo.getCurrentTracks().isTypeSelected(2);
            } else {
                videoStalled = false;
            }
            if (clockWatchdog.update(
                    SystemClock.elapsedRealtime(), videoStalled, exo.getCurrentPosition(),
                    video == null ? 0 : video.renderedOutputBufferCount, exo.getTotalBufferedDuration())) {
                useCompatibility(exo.getCurrentPosition());
                return;
            }
        } else clockWatchdog.reset();
        // After the decoder retry, fall back to VLC if video does not progress
        // before the deadline runs out.
        if (!softwareDecoderTried || player != exo || exo.getPlaybackState() == 4) {
            // Disarm when no retry happened, VLC already took over or playback ended.
            softwareDeadline.sampleTime = 0L;
            return;
        }
        ExoPlayer current = exo;
        DecoderCounters counters = current.getVideoDecoderCounters();
        // Bring the counters up to date before reading them.
        if (counters != null) counters.ensureUpdated();
        long now = SystemClock.elapsedRealtime();
        boolean playing = !paused && !backgrounded && !dragging && exo.getPlayWhenReady();
        long position = exo.getCurrentPosition();
        int frameCount = counters == null ? 0 : counters.renderedOutputBufferCount;
        // Count down only while playback should progress; new frames after the
        // position moved past the anchor end the deadline.
        if (softwareDeadline.sampleTime > 0) {
            // Elapsed time is clamped to 0..2000 ms, so a long gap between ticks, e.g. after
            // backgrounding, takes at most 2 s off the deadline.
            long elapsed = Math.max(0, Math.min(2_000, now - softwareDeadline.lastSampleTime));
            softwareDeadline.lastSampleTime = now;
            if (!playing) {
                // While not playing, rebase the frame count so frames rendered now do not count as
                // progress later.
                softwareDeadline.count = frameCount;
                return;
            }
            // Take the baseline on the first sample (−1) or when the counter falls below it.
            if (softwareDeadline.count < 0 || frameCount < softwareDeadline.count) {
                softwareDeadline.count = frameCount;
            }
            // Progress means the position is at least 250 ms past the retry point and more frames
            // were rendered; e.g. a retry at 40000 needs 40250.
            if (position >= softwareDeadline.anchorTime + 250L
                    && frameCount > softwareDeadline.count) {
                softwareDeadline.sampleTime = 0L;
                return;
            }
            // At 500 ms ticks the 15000 ms deadline lasts about 30 playing ticks.
            softwareDeadline.sampleTime -= elapsed;
            if (softwareDeadline.sampleTime <= 0) {
                softwareDeadline.sampleTime = 0L;
                useCompatibility(exo.getCurrentPosition());
            }
        }
    }

    /**
     * Hides both bars; fullscreenWindow.apply then re-applies its window state.
     */
    private void hideControls() {
        controlsTop.setVisibility(View.GONE);
        controlsBottom.setVisibility(View.GONE);
        if (fullscreenWindow != null) fullscreenWindow.apply();
    }

    /**
     * Loads file into the current player once. Live playback starts at pausedAnchor − lastRemoved
     * clamped to [0, duration − 1000]; e.g. anchor 90000, removed 60000, duration 45000 gives
     * 30000. Playback starts unless paused.
     */
    private void prepare() {
        if (prepared || file == null) return;
        // Live playback starts from the capture's current position.
        if (id == null && capture != null) pausedAnchor = capture.lagMicros;
        prepared = true;
        // API 21 plays through the VLC fallback.
        if (android.os.Build.VERSION.SDK_INT == 21) {
            // Same clamped start as below, handed to the VLC switch as its start position.
            useCompatibility(id == null ? Math.max(0, Math.min(duration - 1_000,
                    pausedAnchor - lastRemoved)) : 0L);
            return;
        }
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
        // Positions are relative to the oldest retained segment.
        if (id == null) player.seekTo(Math.max(0, Math.min(duration - 1_000 , pausedAnchor - lastRemoved)));
        player.prepare();
        player.setPlayWhenReady(!paused);
    }

    /**
     * Switches to LiveVlcPlayer; returns at once while closing, when VLC already runs or a switch
     * is in progress. ExoPlayer is only stopped here; onDestroy releases it. VLC gets a live-edge
     * limit at duration, loads the same file, seeks only for positions above 0 and plays unless
     * paused or backgrounded.
     */
    private void useCompatibility(long position) {
        if (closing || vlc != null || compatibilityStarting) return;
        compatibilityStarting = true;
        try {
            // Stop the decoder deadline before switching to VLC.
            softwareDeadline.sampleTime = 0L;
            exo.setPlayWhenReady(false);
            exo.stop();
            // VLC is attached to a freshly inflated PlayerView, not the one ExoPlayer used.
            replaceVideoView();
            vlc = new LiveVlcPlayer(this, new TaskRunner(16), false, false);
            vlc.liveEdgeHasLimit = true;
            vlc.liveEdgeMicros = Math.max(0L, duration);
            vlc.applySettings();
            player = vlc;
            view.setPlayer(vlc);
            applyVideoScale();
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
            player.prepare();
            if (position > 0) player.seekTo(position);
            player.setPlayWhenReady(!paused && !backgrounded);
        } finally {
            // The finally clears the guard even when a step above throws.
            compatibilityStarting = false;
        }
    }

    /**
     * Detaches and removes the current view and inflates a new one; its third argument is true
     * only on API 22 or lower when Checks.useLegacyPath() is false. fullscreenWindow swaps the
     * subtitle view it manages for the new one.
     */
    private void replaceVideoView() {
        PlayerView old = this.view;
        old.setPlayer(null);
        canvas.removeView(old);
        this.view = SupportUtils.inflatePlayerView(
                this, canvas, Build.VERSION.SDK_INT <= 22 && !Checks.useLegacyPath());
        this.view.setUseController(false);
        this.view.setOnClickListener(v -> onVideoClicked());
        // Index 0 keeps the video beneath the control bars added after it.
        canvas.addView(this.view, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (fullscreenWindow != null) {
            fullscreenWindow.replaceOverlay(old.getSubtitleView(), this.view.getSubtitleView());
            fullscreenWindow.apply();
        }
    }

    /**
     * Tapping the video toggles the controls.
     */
    private void onVideoClicked() {
        if (controlsTop.getVisibility() == View.VISIBLE) hideControls();
        else wake();
    }

    private void wake() {
        lastInteraction = SystemClock.elapsedRealtime();
        // The bars are skipped when they do not exist yet.
        if (controlsTop != null) {
            controlsTop.setVisibility(View.VISIBLE);
            controlsBottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Media keys on key down: PLAY resumes only when paused, PAUSE pauses only when playing,
        // PLAY_PAUSE toggles, and rewind or fast-forward skip 30 s.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_MEDIA_PLAY) { wake(); if (paused) togglePause(); return true; }
            if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) { wake(); if (!paused) togglePause(); return true; }
            if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { wake(); togglePause(); return true; }
            if (key == KeyEvent.KEYCODE_MEDIA_REWIND || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                wake(); skip(key == KeyEvent.KEYCODE_MEDIA_REWIND ? -SKIP_MILLIS : SKIP_MILLIS); return true;
            }
        }
        // Any other non-back key shows the controls; if they were hidden and the key is a D-pad
        // key (UP..CENTER), it is consumed and focus moves to the play button, so that press only
        // reveals the controls.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            boolean appear = controlsBottom != null && controlsBottom.getVisibility() != View.VISIBLE;
            wake();
            if (appear && event.getKeyCode() >= KeyEvent.KEYCODE_DPAD_UP &&
                    event.getKeyCode() <= KeyEvent.KEYCODE_DPAD_CENTER) { play.requestFocus(); return true; }
        }
        return super.dispatchKeyEvent(event);
    }

    @SuppressLint("GestureBackNavigation")
    @Override
    public void onBackPressed() {
        // Live playback without a running recording asks first, because leaving sends "stop" to
        // the service; otherwise the activity just finishes.
        if (id == null && DvrService.instance != null && DvrService.instance.recordingKey.isEmpty())
            new AlertDialog.Builder(this).setTitle("Leave live playback?")
                    .setMessage("The temporary pause buffer will be cleared.")
                    .setNegativeButton("Stay", null)
                    .setPositiveButton("Leave", (d, w) -> {
                        startService(new Intent(this, DvrService.class).setAction("stop"));
                        finish();
                    }).show();
        else finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The gesture handler is created on first touch.
        if (swipeControls == null) swipeControls = new PlayerGestureHandler(this);
        int consumedByGesture = swipeControls.handleTouch(event, canvas, true);
        // 1: the gesture took over, cancel the touch for the views below; 2: consumed.
        if (consumedByGesture == 1) {
            // A copy of the event sent as CANCEL tells the views below to drop the touch they had
            // begun; the copy is recycled afterwards.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        if (consumedByGesture == 2) return true;
        // A touch counts as interaction and delays the auto-hide.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) lastInteraction = SystemClock.elapsedRealtime();
        return super.dispatchTouchEvent(event);
    }

    private void skipBack() { skip(-SKIP_MILLIS); }
    private void skipForward() { skip(SKIP_MILLIS); }
    private void togglePauseAction() { togglePause(); }
    private void prepareIfOpen() { if (!closing) prepare(); }
    private void seekNearEndAndPlay() {
        if (player != null) {
            // Go Live: 4 s before the end of the available footage, and clears paused.
            player.seekTo(Math.max(0, duration - 4_000));
            paused = false;
            player.play();
        }
    }
    private void onStopRecordingConfirmed(DialogInterface d, int w) {
        // Asks the service to end the running recording.
        startService(new Intent(this, DvrService.class).setAction("stop_recording"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the fullscreen window state whenever the window regains focus.
        if (hasFocus && fullscreenWindow != null) fullscreenWindow.apply();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (fullscreenWindow != null) fullscreenWindow.apply();
    }

    /**
     * Routes the API 33+ back callback to onBackPressed, enters immersive landscape with the
     * screen kept on, reads id and paused from the intent, builds the bars, video view and
     * ExoPlayer, checks a recording's playlist and starts the tick loop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 33) {
            modernBack = new OnBackInvokedCallback() {
                @Override public void onBackInvoked() { onBackPressed(); }
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, modernBack);
        }
        TvUtils.enterImmersive(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        id = getIntent().getStringExtra("id");
        paused = getIntent().getBooleanExtra("paused", false);
        // Live playback resumes from DvrService.lastDeadline; recordings start at 0.
        pausedAnchor = id == null ? DvrService.lastDeadline : 0;

        canvas = new FrameLayout(this);
        canvas.setBackgroundColor(Color.BLACK);
        setContentView(canvas);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xDD0B1019);
        ThemeUtils.setPaddingDp(16, 12, panel);
        controlsBottom = panel;
        canvas.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(0xBB0B1019);
        ThemeUtils.setPaddingDp(16, 6, top);
        Button back = action("‹ Back", this::onBackPressed);
        top.addView(back, new LinearLayout.LayoutParams(ThemeUtils.dpToPx(this, 92), ThemeUtils.dpToPx(this, 44)));
        title = ThemeUtils.createBoldLabel(this, "Live TV", 22);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controlsTop = top;
        canvas.addView(top, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ThemeUtils.dpToPx(this, 56), Gravity.TOP));
        Button fullscreen = action("⛶", () -> hideControls());
        fullscreen.setContentDescription("Full screen — hide controls");
        top.addView(fullscreen, new LinearLayout.LayoutParams(
                ThemeUtils.dpToPx(this, 56), ThemeUtils.dpToPx(this, 44)));

        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);

        // The first view is inflated with false as its third argument, unlike replaceVideoView.
        view = SupportUtils.inflatePlayerView(
                this, canvas, false);
        view.setUseController(false);
        applyVideoScale();
        view.setOnClickListener(v -> onVideoClicked());
        canvas.addView(view, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The fullscreen window manages both bars and the subtitle view.
        fullscreenWindow = new DvrFullscreenWindow(this, canvas, new View[] {controlsTop, controlsBottom,
                view.getSubtitleView()});
        fullscreenWindow.apply();

        status = ThemeUtils.createTextView(this, "Preparing your stream…", 14, ThemeUtils.colorTextSecondary);
        ThemeUtils.setPaddingDp(4, 12, status);
        panel.addView(status);

        seek = new SeekBar(this);
        seek.setMax(10_000);
        seek.setContentDescription("Playback position");
        panel.addView(seek, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // Preview only; e.g. progress 5000 with duration 60000 shows time(30000) = "0:30".
                if (fromUser) status.setText(time(duration * p / 10_000) + " / " + time(duration));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { dragging = true; }
            // On release the seek is committed, the anchor becomes buffer-absolute and expired is
            // cleared.
            @Override public void onStopTrackingTouch(SeekBar sb) {
                dragging = false;
                if (player != null && duration > 0) {
                    long seekPosition = duration * sb.getProgress() / 10_000;
                    player.seekTo(seekPosition);
                    pausedAnchor = lastRemoved + seekPosition;
                    expired = false;
                }
            }
        });

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        buttons.addView(action("−30s", this::skipBack));
        play = action(paused ? "▶ Resume" : "Ⅱ Pause", this::togglePauseAction);
        buttons.addView(play);
        buttons.addView(action("+30s", this::skipForward));
        // Go Live and Record exist only for live playback; record stays disabled until the tick
        // finds a capture.
        if (id == null) {
            buttons.addView(action("Go Live", this::seekNearEndAndPlay));
            record = action("● Record", this::toggleRecord);
            record.setEnabled(false);
            buttons.addView(record);
        }
        // Every button gets equal weight and 3 dp side margins.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                    0, ThemeUtils.dpToPx(this, 52), 1);
            buttonLp.setMargins(ThemeUtils.dpToPx(this, 3), 0, ThemeUtils.dpToPx(this, 3), 0);
            button.setLayoutParams(buttonLp);
        }
        panel.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ThemeUtils.dpToPx(this, 58)));

        // The factory shares recoveryCodecs, so recoverPlayback's hardwareOnlyVideo flag reaches
        // codec selection.
        PlayerRenderersFactory renderers = new PlayerRenderersFactory(this);
        renderers.mediaCodecSelector = recoveryCodecs;
        renderers.bandwidthMeter.forceDisableAsynchronous(); // "mode 2": synchronous codecs
        ExoPlayer built = new Builder(this, renderers).build();
        exo = built;
        // true lets the player handle audio focus.
        built.setAudioAttributes(AudioAttributes.DEFAULT, true);
        applyVideoScale();
        player = exo;
        view.setPlayer(exo);
        applyVideoScale();
        // All ExoPlayer errors go to recoverPlayback.
        exo.addListener(new Listener() {
            @Override public void onPlayerError(PlaybackException error) { recoverPlayback(error); }
        });

        // Saved recording: play its local playlist.
        if (id != null) {
            RecordingStore store = new RecordingStore(this);
            Recording recording = store.findRecording(id);
            // A missing recording or playlist shows a message and returns before the tick loop is
            // posted.
            if (recording == null || !new File(store.recordingFile(id), "index.m3u8").exists()) {
                status.setText("Recording is unavailable.");
                return;
            }
            title.setText(recording.name);
            file = new File(store.recordingFile(id), "index.m3u8");
            duration = recording.durationMillis;
            // Prepare is deferred to the view's queue and skipped if the activity closed
            // meanwhile.
            view.post(this::prepareIfOpen);
        }
        main.post(tick);
    }
    /**
     * While recording, asks before stopping. Otherwise builds a Recording from the service's key,
     * channel and group, ends it at the store's next scheduled start, saves it and tells the
     * service to begin; any failure shows the storage message.
     */
    private void toggleRecord() {
        DvrService active = DvrService.instance;
        if (active == null) return;
        if (!active.recordingKey.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("Stop recording?")
                    .setMessage("Your saved video will appear in My Recordings.")
                    .setNegativeButton("Keep recording", null)
                    .setPositiveButton("Stop & save", this::onStopRecordingConfirmed).show();
            return;
        }
        Recording recording = new Recording();
        recording.key = active.activeKey;
        recording.name = active.channelName;
        recording.group = active.channelGroup;
        recording.startTime = System.currentTimeMillis();
        recording.endTime = new RecordingStore(this).nextScheduledStart(recording.startTime);
        try {
            new RecordingStore(this).saveRecording(recording);
            active.beginRecording(recording.id);
        } catch (Exception error) { status.setText("Could not start recording. Check available storage."); }
    }

    private void skip(long delta) {
        if (player == null) return;
        // e.g. position 10000 with −30000 clamps to 0; position 100000, duration 105000 with
        // +30000 clamps to 104000.
        long future = Math.max(0, Math.min(duration - 1_000, player.getCurrentPosition() + delta));
        player.seekTo(future);
        // The anchor is stored buffer-absolute so later resumes and backgrounding return here.
        pausedAnchor = lastRemoved + future;
        expired = false;
    }

    /**
     * On an ended player, restarts from 0. Pausing stores the buffer-absolute anchor; resuming
     * live playback seeks to anchor − lastRemoved, e.g. 80000 − 70000 = 10000, floored at 0.
     */
    private void togglePause() {
        if (player == null) return;
        // Playback state 4: ended.
        if (player.getPlaybackState() == 4) {
            player.seekTo(0);
            paused = false;
            player.play();
            return;
        }
        if (!paused) {
            pausedAnchor = lastRemoved + player.getCurrentPosition();
            paused = true;
            player.pause();
        } else {
            if (id == null) {
                long target = Math.max(0, pausedAnchor - lastRemoved);
                player.seekTo(target);
            }
            paused = false;
            expired = false;
            player.play();
        }
    }

    @Override
    public void onPause() {
        // Drop any gesture in progress.
        if (swipeControls != null) swipeControls.resetGesture();
        super.onPause();
        // backgrounded lets the tick's eviction check treat this as a pause.
        backgrounded = true;
        if (player != null) {
            // Remember the live position to resume from.
            if (id == null && prepared) pausedAnchor = lastRemoved
                    + player.getCurrentPosition();
            player.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fullscreenWindow != null) fullscreenWindow.apply();
        if (player != null) {
            // Recomputes the position from the eviction mark now, since the buffer may have
            // advanced while away; e.g. anchor 80000 and evicted 70000 seek to 10000.
            if (backgrounded && id == null && prepared && capture != null &&
                    capture.capture != null) {
                long current = capture.capture.getEvictedMillis();
                lastRemoved = current;
                long savedStreamPosition = Math.max(0, pausedAnchor - current);
                player.seekTo(savedStreamPosition);
            }
            // Playback resumes unless the user had paused; backgrounded is cleared only
            // afterwards.
            player.setPlayWhenReady(!paused);
        }
        backgrounded = false;
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= 33 && modernBack != null)
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(modernBack);
        // closing is set and callbacks removed before the players are released, so tick and
        // recovery code stop touching them.
        closing = true; main.removeCallbacksAndMessages(null);
        view.setPlayer(null); exo.release();
        if (vlc != null) vlc.release();
        // Only when the service is gone and this live session had a buffer.
        if (id == null && capture != null && DvrService.instance == null && capture.capture != null) {
            // The capture is gone: delete its temporary buffer in the background.
            final File cleanupDirectory = capture.capture.dir;
            // Deletion runs off the main thread, and the delete helper swallows any failure.
            new Thread(() -> deleteFileQuietly(cleanupDirectory), "dvr-cleanup").start();
        }
        super.onDestroy();
    }

    /**
     * Static bridges the DVR listeners call (DvrActionRunnable, ClickRouter, DialogClickDispatcher,
     * ClickDispatcher kind 0, BackgroundTask kind 2) for the instance methods of the same role.
     */
    public static void hideControls(DvrPlayerActivity activity) {
        activity.hideControls();
    }

    public static void onVideoClicked(DvrPlayerActivity activity, View view) {
        activity.onVideoClicked();
    }

    public static void onStopRecordingConfirmed(DvrPlayerActivity activity, DialogInterface dialog, int which) {
        activity.onStopRecordingConfirmed(dialog, which);
    }

    /** Shows the controls again (as any interaction does), then runs the clicked control's action. */
    public static void wakeAndRun(DvrPlayerActivity activity, Runnable action, View view) {
        activity.wake();
        action.run();
    }

    /**
     * Public entry for the same quiet recursive delete.
     */
    public static void deleteQuietly(File directory) {
        deleteFileQuietly(directory);
    }

    private static void deleteFileQuietly(File directory) {
        // Any exception from the recursive delete is ignored.
        try { RecordingStore.deleteRecursively(directory); } catch (Exception ignored) { }
    }
    public static String time(long millis) {
        // e.g. 125999 ms gives 125 s and "2:05"; negatives give "0:00"; hours are not split out,
        // so 3723000 gives "62:03".
        long seconds = Math.max(0, millis / 1_000);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Ignores errors while closing, during the switch, with no file or after VLC took over. The
     * first decoder error arms a 15 s deadline from the current position, sets hardwareOnlyVideo
     * and reloads the same file there; any later or other error switches to VLC.
     */
    private void recoverPlayback(PlaybackException error) {
        if (closing || compatibilityStarting || file == null || player != exo) return;
        long position = exo.getCurrentPosition();
        // Decoder errors (4001-4005): retry once with another decoder at the same position.
        if (!softwareDecoderTried && (error.errorCode == 4001 ||
                error.errorCode == 4002 ||
                error.errorCode == 4003 ||
                error.errorCode == 4004 ||
                error.errorCode == 4005)) {
            softwareDecoderTried = true;
            softwareDeadline.sampleTime = SOFTWARE_RECOVERY_MILLIS;
            softwareDeadline.lastSampleTime = SystemClock.elapsedRealtime();
            softwareDeadline.anchorTime = Math.max(0L, position);
            // −1 makes the first countdown tick take the current frame count as baseline.
            softwareDeadline.count = -1;
            recoveryCodecs.hardwareOnlyVideo = true;
            status.setText("Trying another decoder…");
            exo.stop();
            exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
            exo.seekTo(position);
            exo.prepare();
            exo.setPlayWhenReady(!paused && !backgrounded);
        } else if (vlc == null) useCompatibility(position);
        else status.setText("Playback interrupted. Reopen this recording to retry.");
    }

    public static void updateProgress(DvrPlayerActivity activity) {
        // The pending tick is removed before running it now; it reposts itself, so the loop
        // continues 500 ms from this call.
        activity.main.removeCallbacks(activity.tick);
        activity.tick.run();
    }

    public static void hideOverlay(DvrPlayerActivity activity) {
        activity.hideControls();
    }

    public static void retryPlayback(DvrPlayerActivity activity) {
        activity.prepareIfOpen();
    }

    public static void updateClock(DvrPlayerActivity activity) {
        // Shows position and length without the capture status the tick would add.
        activity.status.setText(time(activity.player == null ? 0 : activity.player.getCurrentPosition()) + " / " + time(activity.duration));
    }

    public static void hideStatusMessage(DvrPlayerActivity activity) {
        activity.status.setText("");
    }

    public static void showControls(DvrPlayerActivity activity) {
        activity.wake();
    }

    public static void onControlsClicked(DvrPlayerActivity activity, View view) {
        activity.onVideoClicked();
    }

    public static void onLeaveConfirmed(DvrPlayerActivity activity, DialogInterface dialog, int which) {
        // Same as the Leave button in onBackPressed: stops the service, then finishes.
        activity.startService(new Intent(activity, DvrService.class).setAction("stop"));
        activity.finish();
    }

    /** Focus style of the DVR controls: the shared live-TV focus style. */
    public static void onFocusChanged(View view, boolean hasFocus) {
        FocusHelper.applyFocus(view, hasFocus);
    }

    /** Called once the compatibility engine has started (TaskRunner kind 16). */
    public static void onCompatibilityStarted() {
        // Nothing to do: the 500 ms tick reads the VLC player's state itself.
    }
}
