/*
 * Runs a video-on-demand player pane with two playback surfaces: a WebView that loads an embed
 * page under overlay buttons, and a native VideoPlayerView that is laid over it when a stream
 * resolves to a direct url. Resolve results come back from background work through
 * onStreamResolved and onPlaybackResolved. Each drops its result unless the id still equals
 * loadGeneration, which beginLoad, showError and retryPlayback bump, so late results from an
 * abandoned load are ignored. Three flags, fullscreen, customView and pictureInPicture, together
 * decide system bars, orientation, cutout mode and where controls are placed. View work runs on
 * the main thread, and closePlayer tears everything down once, in a fixed order.
 */
package tv.fenreren.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.ui.DefaultTimeBar;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

import app.catalog.EmbedHostSettings;
import app.catalog.PlaybackApi;
import app.catalog.PlaybackSource;
import app.control.Analytics;
import app.control.PlayerListener;
import app.control.ProxyRequests;
import app.control.SupportUtils;
import media.ContentKind;
import media.MediaItem;
import app.playback.HistoryEntry;
import app.proxy.LocalProxyServer;
import app.proxy.PlaybackController;
import app.proxy.VodSession;
import app.updater.UpdateDownloader;
import cast.DeviceState;
import device.TvUtils;
import eventstore.TransportBridge;
import navigation.FocusDelay;
import resolver.DownloadTaskFactory;
import screen.ScreenState;
import telemetry.AttemptState;
import telemetry.PlaybackTimer;
import telemetry.PlaybackTracker;
import telemetry.ViewActivation;
import android.widget.Toast;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.livetv.PlaybackRunnable;

public final class VodPlayerPane extends FrameLayout {
  /**
   * Static pools shared by every pane of this class. beginLoad submits its PlaybackTask to
   * loadExecutor and keeps the Future in loadTask, so showError, retryPlayback and closePlayer can
   * cancel a load still in flight.
   */
  public static final ExecutorService loadExecutor;
  public static final ExecutorService serialExecutor;
  public static final ExecutorService resolveExecutor;

  static {
    resolveExecutor = Executors.newFixedThreadPool(2);
    loadExecutor = Executors.newFixedThreadPool(2);
    serialExecutor = Executors.newSingleThreadExecutor();
  }

  public long resumeTime;
  public int lastOffset;
  public boolean released;
  /**
   * View that the WebView hands over for HTML fullscreen. While it is non-null, isFullscreenActive
   * is true and back or exit actions leave that mode first, through exitWebViewFullscreen.
   */
  public View customView;
  /**
   * Set while a native player is being built or decode recovery is running. setKeepAwake ignores
   * requests from the page while it is set. onDecodeStatus clears it only for the "recovered"
   * status.
   */
  public boolean recovering;
  public int pendingCount;
  /**
   * Decode-failure panel built by onDecodeStatus. While it exists, showControls does nothing and
   * handleKeyEvent returns false, so keys fall back to the activity.
   */
  public LinearLayout errorPanel;
  /**
   * Native player. It is null while the embed page is the active surface, and most control, focus
   * and key branches test exactly that.
   */
  public VideoPlayerView playerView;
  /**
   * True from beginLoad until a resolve result, showError or retryPlayback. Resolve results that
   * arrive while it is false are dropped.
   */
  public boolean loading;
  public boolean directPlayback;
  public boolean paused;
  /**
   * Load counter. A resolve callback acts only when its id equals the current value, so a result
   * from a load that was cancelled or replaced is discarded.
   */
  public int loadGeneration;
  public String embedUrl;
  public long sourceDuration;
  /**
   * When true and embedUrl is set, retryPlayback for an entry source reloads the embed page
   * instead of showing an error.
   */
  public boolean embedFallback;
  public boolean seekHandled;
  public long lastSeek;
  /**
   * Any open dialog. closePlayer dismisses it quietly.
   */
  public AlertDialog dialog;
  /**
   * Gates the audio button in showControls, layoutControls and the TV left/right focus order.
   */
  public boolean audioEnabled;
  public boolean fullscreen;
  public boolean pictureInPicture;
  /**
   * retryCount counts page retries inside the current 60 s window of tryRecover. lastRetryTime
   * marks when that window opened.
   */
  public int retryCount;
  public boolean wasFullscreen;
  public PlayerGestureHandler gestureHandler;
  public long lastRetryTime;
  public WebChromeClient.CustomViewCallback customViewCallback;
  /**
   * Set when tryRecover posts a retry. While it stays set, tryRecover returns true without acting.
   */
  public boolean retryPending;
  /**
   * Headers from the resolver. Referer and User-Agent are read from them, and only entry sources
   * pass them on to the native player.
   */
  public Map headers;
  /**
   * Set after the native player failed to build for a non-direct source. Later createPlayerView
   * calls for such sources return false straight away.
   */
  public boolean initFailed;
  /**
   * pendingDuration, resumePaused and resumePosition form the snapshot written by captureState.
   * createPlayerView consumes it and resets it; a resumePosition of -1 means no snapshot.
   */
  public long pendingDuration;
  public boolean resumePaused;
  public ProgressBar progressBar;
  public Future loadTask;
  public Future cleanupTask;
  public boolean closeScheduled;
  public boolean closed;
  /**
   * When true, this pane neither pauses, blanks nor focuses the WebView. closePlayer destroys it
   * at once, and retryPlayback closes the pane instead of reloading.
   */
  public boolean keepWebView;
  public boolean webViewDestroyed;
  public boolean ready;
  public boolean recoveryReset;
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Cleared by onBackground.
   */
  public boolean active = true;
  /**
   * Session url taken from the last PlaybackSource. beginLoad hands it to the next PlaybackTask.
   */
  public String streamUrl = "";
  public String audioLanguage = "";
  public int maxResolution = 1080;
  /**
   * Heights offered for quality choice, kept in descending order without duplicates. More than one
   * entry enables the native quality action.
   */
  public final TreeSet resolutions = new TreeSet<>(Collections.reverseOrder());
  /**
   * -1 means there is no captured resume position, so createPlayerView falls back to saved history
   * or the caller's start.
   */
  public long resumePosition = -1L;
  public String sourceId = "";
  /**
   * Load timeout. beginLoad arms it for 45 s, and each resolve path or error removes it.
   */
  public final PlayerTask timeoutTask = new PlayerTask(this, 8);
  /** The load-timeout task under the name the source loader posts it by (skipTask == timeoutTask). */
  public final PlayerTask skipTask = timeoutTask;
  public final PlayerTask retryTask = new PlayerTask(this, 1);
  /**
   * Posted 1.5 s after construction and after each page reload in retryPlayback. onBackground
   * removes it.
   */
  public final Runnable startTask = new StartFallbackTask(this);
  /**
   * Host the WebView may open over https, together with its subdomains. While it is empty,
   * handleNavigation blocks every https url.
   */
  public String allowedHost = "";
  public final HashSet seenKeys = new HashSet<>();
  /**
   * Posted 3 s after controls are shown to hide them again. PiP runs it at once.
   */
  public final PlayerTask hideControlsTask = new PlayerTask(this, 6);
  public final MainActivity activity;
  /**
   * The url itself when it is a playback-entry url, otherwise null. A non-null value enables
   * beginLoad, header passing, audio language and the entry-source error texts.
   */
  public final String localSource;
  /**
   * Window cutout mode captured at construction. applySystemUi restores it when fullscreen ends.
   */
  public final int cutoutMode;
  public boolean fillVideo;
  public final MediaItem source;
  public final int playerKind;
  public final int variant;
  /**
   * Whether the pane wants the screen kept on. updateKeepScreenOn also requires the pane to be
   * open and not paused.
   */
  public boolean keepAwake;
  /** True once a player started in this pane; later starts are logged as restarts. */
  public boolean hasStarted;
  /** True while focus is inside the overlay controls. */
  public boolean interfaceFocused;
  public final PlaybackTracker analytics;
  public final PlayerListener eventLogger;
  public final LinearLayout contentLayout;
  public final LinearLayout topBar;
  public final TextView backButton;
  public final WebView webView;
  public final PlaybackProgressTracker progressTracker;
  public final PlaybackController engine;
  /** The same controller as engine, under the name the player tasks read (sourceLoader == engine). */
  public final PlaybackController sourceLoader;
  public final PlayerDiagnosticsBridge playbackTracker;
  public TextView exitFullscreenButton;
  public ImageButton castButton;
  public final TrackOptionsDialog optionsBridge;
  public final TextView sizeButton;
  public final TextView qualityButton;
  public final TextView audioButton;
  public CursorView remoteCursor;
  public final TextView subtitlesButton;
  public final LinearLayout seekRow;
  public final TextView rewindButton;
  public final TextView forwardButton;
  /**
   * Reloads the original url in the WebView. onPlaybackResolved and retryPlayback run it to go
   * back to the embed page.
   */
  public final LoadUrlTask playbackStarter;
  public final PlaybackRunnable resolverTask;

  /**
   * Builds the view tree, wires callbacks, injects page scripts, then starts the first resolve.
   * The steps depend on their order: the audio button's margin reads castButton, the trackers need
   * webView, and playbackStarter must exist before resolverTask runs.
   */
  public VodPlayerPane(MainActivity activity, String title, String url,
      PlayerListener eventLogger, MediaItem source, int playerKind, int variant, FocusDelay nextAction) {
    super(activity);
    // Counts as a series when playerKind is positive, the item kind is TV, or the url has a /tv/
    // segment. The choice sets the analytics label and the controller's route name.
    boolean serialsSource = playerKind > 0 || (source != null && source.kind == ContentKind.TV)
        || url.contains("/tv/");
    this.activity = activity;
    // Clamps the stored preference into 240..1080: a stored 2160 becomes 1080 and 144 becomes 240.
    maxResolution = Math.max(240, Math.min(1080, activity.getSharedPreferences("vod_display_v1", 0)
        .getInt("maximum_resolution", 1080)));
    localSource = PlaybackApi.isPlaybackEntryUrl(url) ? url : null;
    // Below API 28 there is no cutout attribute to read, so the default mode is stored instead.
    cutoutMode = Build.VERSION.SDK_INT >= 28
        ? activity.getWindow().getAttributes().layoutInDisplayCutoutMode
        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
    fillVideo = activity.getSharedPreferences("vod_display_v1", 0).getBoolean("fill", false);
    this.source = source;
    this.playerKind = playerKind;
    this.variant = variant;
    // When either WebView feature is missing, keepAwake starts true and the screen stays on from
    // the start.
    if (!WebViewWarmup.isFeatureSupported("WEB_MESSAGE_LISTENER")
        || !WebViewWarmup.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
      keepAwake = true;
      updateKeepScreenOn();
    }
    analytics = new PlaybackTracker(serialsSource ? "show" : "movie");
    // Strips the query and fragment before logging, so a.example/x?id=1#t is recorded as
    // a.example/x.
    analytics.setRequestInfo(title, url.replaceAll("[?#].*$", ""));
    analytics.attempt.engine = "webview";
    analytics.startRequest("user_selection", "play_selected");
    Analytics.logEvent("player_opened", serialsSource ? "show" : "movie");
    this.eventLogger = eventLogger;
    setBackgroundColor(Color.BLACK);
    contentLayout = new LinearLayout(activity);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    addView(contentLayout, new LayoutParams(-1, -1));
    topBar = new LinearLayout(activity);
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    topBar.setBackgroundColor(ThemeUtils.colorSurface);
    ThemeUtils.setPaddingDp(8, 5, topBar);
    contentLayout.addView(topBar, new LinearLayout.LayoutParams(
        -1, ThemeUtils.dpToPx(activity, 60)));

    TextView backLabel = ThemeUtils.createBoldLabel(activity,
        activity.getString(tv.fenreren.android.R.string.back), 16);
    backButton = backLabel;
    backLabel.setFocusable(true);
    backButton.setGravity(Gravity.CENTER);
    backButton
        .setBackground(ThemeUtils.createRoundedDrawable(-14667461, 10, activity));
    ViewActivation.setActivationListener(backButton, new PlayerButtonListener(this, 5));

    topBar.addView(backButton, new LinearLayout.LayoutParams(
        ThemeUtils.dpToPx(activity, 92), ThemeUtils.dpToPx(activity, 48)));

    TextView titleLabel = ThemeUtils.createBoldLabel(activity, title, 16);
    titleLabel.setMaxLines(1);
    titleLabel.setGravity(Gravity.CENTER_VERTICAL);
    titleLabel.setEllipsize(TextUtils.TruncateAt.END);
    titleLabel.setPadding(ThemeUtils.dpToPx(activity, 14), 0, ThemeUtils.dpToPx(activity, 10), 0);

    topBar.addView(titleLabel, new LinearLayout.LayoutParams(
        0, -1, 1));
    // The next-episode button is added only when a next action is supplied.
    if (nextAction != null) {
      TextView nextLabel = ThemeUtils.createBoldLabel(activity,
          activity.getString(tv.fenreren.android.R.string.next_episode), 14);
      nextLabel.setGravity(Gravity.CENTER);
      nextLabel.setFocusable(true);
      nextLabel.setBackground(
          ThemeUtils.createRoundedDrawable(ThemeUtils.colorAccentDark, 10, activity));
      nextLabel.setTag("next-episode");
      nextLabel.setOnClickListener(new ActionClickListener(3, this, nextAction));
      topBar.addView(nextLabel,
          new LinearLayout.LayoutParams(ThemeUtils.dpToPx(activity, 116), ThemeUtils.dpToPx(activity, 48)));
    }

    // Created before the trackers and the controller, since each of them is bound to this WebView.
    webView = WebViewWarmup.createWebView(activity);
    progressTracker = new PlaybackProgressTracker(webView, source, playerKind, variant);
    engine = new PlaybackController(webView,
        serialsSource ? "vod-series" : "vod-movie");
    sourceLoader = engine;
    playbackTracker = new PlayerDiagnosticsBridge(webView,
        serialsSource ? "show" : "movie", analytics);
    // All bridge and controller callbacks are attached before any page loads, because
    // resolverTask.run() at the end can start a load.
    playbackTracker.failureListener = new PlayerCallbacks(2, engine);
    playbackTracker.gatedConfigCallback = new UrlResultConsumer(engine, 0);
    playbackTracker.tertiaryCallback = new UrlResultConsumer(engine, 1);
    engine.onStall = new PlayerTask(this, 9);
    playbackTracker.secondaryCallback = new ResultBiConsumer(0, this);
    engine.onRetry = new PlayerTask(this, 13);
    playbackTracker.onStreamError = new ResultBiConsumer(1, this);
    playbackTracker.onUserStart = new PlayerTask(this, 17);
    playbackTracker.recoveryTarget = new ConnectionInfo(this);
    playbackTracker.hostCallback = new ConnectionInfo(this);
    playbackTracker.onFirstPlaying = new ActionRunnable(engine, 1);
    playbackTracker.onVideoFrame = new ActionRunnable(engine, 0);
    playbackTracker.quaternaryCallback = new ResultBiConsumer(2, engine);
    playbackTracker.playingListener = new PlayerConsumer(this, 0);
    engine.onProxyLoad = new PlayerTask(this, 0);
    engine.stateConsumer = new PlayerConsumer(this, 1);
    engine.onReset = new PlayerTask(this, 2);
    engine.onDirectLoad = new PlayerTask(this, 3);
    webView.setFocusable(true);
    webView.setFocusableInTouchMode(true);
    webView.setBackgroundColor(Color.BLACK);
    FrameLayout videoFrame = new FrameLayout(activity);
    // The tag marks this frame as the video surface. createPlayerView later adds the native player
    // to this same frame, the WebView's parent.
    videoFrame.setTag(tv.fenreren.android.R.id.tv_video_surface, Boolean.TRUE);
    videoFrame.addView(webView, new FrameLayout.LayoutParams(-1, -1));
    // Height 0 with weight 1 lets the frame take all space under the 60 dp top bar.
    contentLayout.addView(videoFrame, new LinearLayout.LayoutParams(-1, 0, 1));

    TextView fullscreenLabel = ThemeUtils.createBoldLabel(activity, "\u26f6", 24);
    fullscreenLabel.setContentDescription(activity.getString(
        tv.fenreren.android.R.string.l10n_fullscreen));
    fullscreenLabel.setGravity(Gravity.CENTER);
    fullscreenLabel.setFocusable(true);
    fullscreenLabel.setBackground(
        ThemeUtils.createRoundedDrawable(-14667461, 10, activity));
    fullscreenLabel.setOnClickListener(new PlayerButtonListener(this, 0));

    topBar.addView(fullscreenLabel, new LinearLayout.LayoutParams(
        ThemeUtils.dpToPx(activity, 48), ThemeUtils.dpToPx(activity, 48)));

    // The exit-fullscreen button exists only on touch devices. It starts hidden, and
    // applyOrientation shows it when fullscreen begins.
    if (!TvUtils.isTvDevice(activity)) {
      exitFullscreenButton = ThemeUtils.createBoldLabel(activity,
          activity.getString(tv.fenreren.android.R.string.l10n_exit_fullscreen), 14);
      exitFullscreenButton.setContentDescription(
          activity.getString(tv.fenreren.android.R.string.l10n_exit_fullscreen_18));
      exitFullscreenButton.setGravity(Gravity.CENTER);
      exitFullscreenButton.setBackground(
          ThemeUtils.createRoundedDrawable(-870305477, 10, activity));
      exitFullscreenButton.setOnClickListener(new PlayerButtonListener(this, 1));

      LayoutParams exitParams = new FrameLayout.LayoutParams(
          ThemeUtils.dpToPx(activity, 156), ThemeUtils.dpToPx(activity, 44), Gravity.TOP | Gravity.END);
      exitParams.setMargins(0, ThemeUtils.dpToPx(activity, 8), ThemeUtils.dpToPx(activity, 8), 0);

      addView(exitFullscreenButton, exitParams);
      exitFullscreenButton.setVisibility(GONE);
    }

    // The cast button is added only when DeviceState reports casting is available. Its presence
    // changes the audio margin and the layout.
    if (DeviceState.isAvailable(activity)) {
      castButton = DeviceState.createButton(activity, new DispatchRunnable(2,
          activity));

      LayoutParams castParams = new FrameLayout.LayoutParams(
          ThemeUtils.dpToPx(activity, 48), ThemeUtils.dpToPx(activity, 48), Gravity.TOP | Gravity.END);
      castParams.setMargins(0, ThemeUtils.dpToPx(activity, 68), ThemeUtils.dpToPx(activity, 8), 0);

      addView(castButton, castParams);
    }
    // Document-start scripts run in each new document before page scripts. They need the
    // DOCUMENT_START_SCRIPT feature, so every injection is guarded by it.
    if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
      WebViewCompat.addDocumentStartJavaScript(webView, com.bravemex.protobuf.w0_2.p(webView),
          Collections.singleton("*"));
    }
    optionsBridge = new TrackOptionsDialog(activity, webView,
        new PlayerTask(this, 5), new ConnectionInfo(this));
    if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
      try {
        // A failure to load or inject the audio defaults is only logged. Playback continues
        // without them.
        WebViewCompat.addDocumentStartJavaScript(webView,
            SupportUtils.loadPlayerDefaults(webView),
            Collections.singleton("*"));
      } catch (IOException | RuntimeException ignored) {
        Log.w("PlayerAudioDefaults",
            "Startup audio adjustment unavailable");
      }
    }
    // Records per WebView whether the recovery script was installed: FALSE first, then TRUE only
    // after injection succeeds. An exception or a missing feature therefore leaves FALSE.
    Map installedScripts = SubtitleRecovery.viewStates;
    installedScripts.put(webView, Boolean.FALSE);
    try {
      if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
        WebViewCompat.addDocumentStartJavaScript(webView, SubtitleRecovery.loadRecoveryScript(webView),
            Collections.singleton("*"));
        installedScripts.put(webView, Boolean.TRUE);
      }
    } catch (IOException | RuntimeException | LinkageError ignored) {
      // The page keeps working without the recovery script.
    }
    // The label follows the saved fill preference. updateVideoSizeMode refreshes it when the
    // preference changes.
    sizeButton = ThemeUtils.createBoldLabel(activity, activity.getString(fillVideo
        ? tv.fenreren.android.R.string.vod_size_fill
        : tv.fenreren.android.R.string.vod_size_fit), 16);
    sizeButton.setTag("vod-video-size");
    sizeButton.setGravity(Gravity.CENTER);
    // Overlay buttons are focusable only on TV, where the remote moves focus between them.
    sizeButton.setFocusable(TvUtils.isTvDevice(activity));
    sizeButton.setBackground(
        ThemeUtils.createRoundedDrawable(-299880133, 10, activity));
    sizeButton.setOnClickListener(new ActionClickListener(2, this, activity));
    addView(sizeButton, new LayoutParams(
        ThemeUtils.dpToPx(activity, 100), ThemeUtils.dpToPx(activity, 48), Gravity.TOP | Gravity.START));

    TextView qualityLabel = ThemeUtils.createBoldLabel(activity,
        activity.getString(tv.fenreren.android.R.string.player_quality), 16);
    qualityButton = qualityLabel;
    qualityLabel.setTag("player-quality");
    qualityButton.setGravity(Gravity.CENTER);
    qualityButton.setFocusable(TvUtils.isTvDevice(activity));
    qualityButton.setBackground(
        ThemeUtils.createRoundedDrawable(-299880133, 10, activity));
    qualityButton.setOnFocusChangeListener(new ButtonFocusListener(this, activity, 0));

    qualityButton.setOnClickListener(new PlayerButtonListener(this, 2));

    LayoutParams qualityParams = new FrameLayout.LayoutParams(
        ThemeUtils.dpToPx(activity, 110), ThemeUtils.dpToPx(activity, 48), Gravity.TOP | Gravity.START);
    qualityParams.setMargins(ThemeUtils.dpToPx(activity, 8), ThemeUtils.dpToPx(activity, 68), 0, 0);

    addView(qualityButton, qualityParams);

    TextView audioLabel = ThemeUtils.createBoldLabel(activity,
        activity.getString(tv.fenreren.android.R.string.player_audio), 16);
    audioButton = audioLabel;
    audioLabel.setTag("player-audio");
    audioButton.setGravity(Gravity.CENTER);
    audioButton.setFocusable(TvUtils.isTvDevice(activity));
    audioButton.setVisibility(GONE);
    audioButton.setContentDescription(activity.getString(tv.fenreren.android.R.string.player_audio));
    audioButton.setBackground(
        ThemeUtils.createRoundedDrawable(-299880133, 10, activity));
    audioButton.setOnFocusChangeListener(new ButtonFocusListener(this, activity, 1));

    audioButton.setOnClickListener(new PlayerButtonListener(this, 3));

    LayoutParams audioParams = new FrameLayout.LayoutParams(
        ThemeUtils.dpToPx(activity, 130), ThemeUtils.dpToPx(activity, 48), Gravity.TOP | Gravity.END);
    // The right margin clears whatever sits to the right. On TV it is 190 dp, the 174 dp subtitles
    // button plus two 8 dp gaps. With a cast button it is 64 dp, the 48 dp button plus two gaps.
    // Otherwise it is 8 dp.
    audioParams.setMargins(0, ThemeUtils.dpToPx(activity, 68),
        ThemeUtils.dpToPx(activity, TvUtils.isTvDevice(activity) ? 190
            : castButton == null ? 8 : 64),
        0);

    addView(audioButton, audioParams);
    // On TV a cursor overlay lies over the WebView so the remote can point and click in the page.
    if (TvUtils.isTvDevice(activity)) {
      remoteCursor = new CursorView(activity, webView);
      videoFrame.addView(remoteCursor,
          new FrameLayout.LayoutParams(-1, -1));
      webView.setOnFocusChangeListener(new FocusRedrawListener(this));
      webView.post(new DispatchRunnable(3, webView));
      titleLabel.setText(title + " \u00b7 "
          + activity.getString(tv.fenreren.android.R.string.tv_subtitle_hint));
    }

    TextView subtitlesLabel = ThemeUtils.createBoldLabel(activity,
        activity.getString(tv.fenreren.android.R.string.tv_subtitles), 16);
    subtitlesButton = subtitlesLabel;
    subtitlesLabel.setTag("tv-subtitles");
    subtitlesButton.setGravity(Gravity.CENTER);
    subtitlesButton.setFocusable(true);
    subtitlesButton.setContentDescription(
        activity.getString(tv.fenreren.android.R.string.tv_subtitles));
    subtitlesButton.setBackground(
        ThemeUtils.createRoundedDrawable(-299880133, 10, activity));
    subtitlesButton.setOnFocusChangeListener(new ButtonFocusListener(this, activity, 2));

    subtitlesButton.setOnClickListener(new PlayerButtonListener(this, 4));

    LayoutParams subtitlesParams = new FrameLayout.LayoutParams(
        ThemeUtils.dpToPx(activity, 174), ThemeUtils.dpToPx(activity, 48), Gravity.TOP | Gravity.END);
    subtitlesParams.setMargins(0, ThemeUtils.dpToPx(activity, 68),
        ThemeUtils.dpToPx(activity, 8), 0);

    addView(subtitlesButton, subtitlesParams);

    seekRow = new LinearLayout(activity);

    seekRow.setGravity(Gravity.CENTER);
    seekRow.setOrientation(LinearLayout.HORIZONTAL);
    // Builds the ±15 s buttons. On TV the row sits under the top bar; elsewhere it sits 70 dp
    // above the bottom.
    rewindButton = createSeekButton(-15, "\u21b6 15 s",
        activity.getString(tv.fenreren.android.R.string.player_rewind_15));
    forwardButton = createSeekButton(15, "15 s \u21b7",
        activity.getString(tv.fenreren.android.R.string.player_forward_15));
    seekRow.addView(rewindButton, new LinearLayout.LayoutParams(
        ThemeUtils.dpToPx(activity, 96), ThemeUtils.dpToPx(activity, 48)));

    LinearLayout.LayoutParams forwardParams = new LinearLayout.LayoutParams(ThemeUtils.dpToPx(activity, 96),
        ThemeUtils.dpToPx(activity, 48));
    forwardParams.setMarginStart(ThemeUtils.dpToPx(activity, 8));

    seekRow.addView(forwardButton, forwardParams);

    LayoutParams seekParams = new FrameLayout.LayoutParams(
        ThemeUtils.dpToPx(activity, 200), ThemeUtils.dpToPx(activity, 48),
        Gravity.CENTER_HORIZONTAL | (TvUtils.isTvDevice(activity) ? Gravity.TOP
            : Gravity.BOTTOM));
    if (TvUtils.isTvDevice(activity)) {
      seekParams.topMargin = ThemeUtils.dpToPx(activity, 68);
    } else {
      seekParams.bottomMargin = ThemeUtils.dpToPx(activity, 70);
    }

    addView(seekRow, seekParams);

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    // Multiple-window support is on while scripts cannot open windows by themselves, so a page's
    // window.open goes to the chrome client instead of replacing the current page.
    settings.setSupportMultipleWindows(true);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    // Never loads http resources into an https page.
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      settings.setSafeBrowsingEnabled(true);
    }
    CookieManager.getInstance().setAcceptCookie(true);
    // Third-party cookies are accepted for this WebView, since embed pages are served from other
    // hosts.
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    boolean isTvDevice = TvUtils.isTvDevice(activity);
    webView.setWebViewClient(new PlayerWebClient(this, isTvDevice));
    webView.setWebChromeClient(new PlayerPaneCallbacks(this, activity));
    webView.setDownloadListener(new DownloadStartListener());
    PlaybackProgressTracker tracker = progressTracker;
    WebView trackedView = tracker.webView;
    // Progress tracking is set up only when the tracker has a media key.
    if (tracker.mediaKey != null) {
      // The message listener and the script must be installed together. Without both features the
      // page cannot report progress, so only a long toast is shown.
      if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")
          && WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
        WebViewCompat.addWebMessageListener(trackedView, "FenreRenProgress",
            Collections.singleton("*"), new PlayerCallbacks(3, tracker));
        // Reads the asset fully in 4 KiB chunks before injecting it.
        try (InputStream script = trackedView.getContext().getAssets().open("player_progress.js");
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[4096];
          int read;
          while ((read = script.read(buffer)) != -1) {
            output.write(buffer, 0, read);
          }
          WebViewCompat.addDocumentStartJavaScript(trackedView,
              "window.__fenrerenTrackedEpisode=" + (tracker.secondaryId > 0) + ";"
                  + output.toString("UTF-8"),
              Collections.singleton("*"));
        } catch (IOException error) {
          // A missing progress asset is fatal: the constructor throws instead of running without
          // tracking.
          throw new IllegalStateException("Missing player progress script", error);
        }
      } else {
        Toast.makeText(trackedView.getContext(),
            tv.fenreren.android.R.string.progress_webview_update, 1).show();
      }
    }
    // The autostart script is limited to a single origin. If it cannot be loaded, the failure is
    // only logged and the user starts playback with the controls.
    if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
      try (InputStream script = webView.getContext().getAssets().open("player_autostart.js")) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = script.read(buffer)) != -1) {
          output.write(buffer, 0, read);
        }
        WebViewCompat.addDocumentStartJavaScript(webView,
            new String(output.toByteArray(), StandardCharsets.UTF_8),
            Collections.singleton("https://cloudorchestranova.com"));
      } catch (IOException | RuntimeException error) {
        Log.w("PlayerAutoStart",
            "Automatic start unavailable; use player control");
      }
    }
    // Assigned before resolverTask runs, because onPlaybackResolved and retryPlayback call
    // playbackStarter.run().
    playbackStarter = new LoadUrlTask(this, activity, url, 0);
    resolverTask = new PlaybackRunnable(this, source, activity, playerKind, variant, 1);
    resolverTask.run();
    showControls();

    // startTask runs 1.5 s later unless onBackground or closePlayer removes it first.
    handler.postDelayed(startTask, 1500);
  }

  /**
   * Pins a child of this FrameLayout at an absolute top-left offset and size. The child's params
   * must be FrameLayout params. It returns early when nothing changed, so no new layout pass is
   * requested; this matters because layoutControls runs on every showControls.
   */
  public static void placeView(View view, int left, int top, int width, int height) {
    LayoutParams params = (LayoutParams) view
        .getLayoutParams();
    if (params.gravity == (Gravity.TOP | Gravity.LEFT)
        && params.leftMargin == left && params.topMargin == top
        && params.width == width && params.height == height) {
      return;
    }
    params.gravity = Gravity.TOP | Gravity.LEFT;
    params.setMargins(left, top, 0, 0);
    params.width = width;
    params.height = height;
    view.setLayoutParams(params);
  }

  public static void enterFullscreen(VodPlayerPane helper) {
    helper.setTvFullscreen(true);
  }

  /**
   * HTML fullscreen takes precedence. With a custom view showing, only that mode is left, and the
   * pane's own fullscreen stays as it was.
   */
  public static void exitFullscreen(VodPlayerPane helper) {
    if (helper.customView != null) {
      helper.exitWebViewFullscreen();
    } else {
      helper.setTvFullscreen(false);
    }
  }

  /**
   * Applies a direct stream found by the resolver. It acts only when the pane is open, still
   * loading, and id equals loadGeneration. It marks the pane as direct playback, hides the
   * spinner, disarms the timeout, then builds the native player. If that fails, retryPlayback
   * takes over.
   */
  public static void onStreamResolved(VodPlayerPane helper, int id, DownloadTaskFactory pack) {
    LinkedHashMap headers = (LinkedHashMap) pack.headers;
    if (!helper.closed && helper.loading
        && id == helper.loadGeneration) {
      helper.loading = false;
      helper.directPlayback = true;
      helper.progressBar.setVisibility(GONE);
      helper.handler.removeCallbacks(helper.timeoutTask);
      SystemClock.elapsedRealtime();
      helper.headers = headers;
      String streamUrl = ((Uri) pack.uri).toString();
      // When the resolver gave no Referer, a fixed provider url is sent instead.
      String orDefault = (String) headers.getOrDefault("Referer", "https://vidsrc.ir/");
      PlaybackProgressTracker tracker = helper.progressTracker;
      MediaItem item = tracker.mediaKey;
      HistoryEntry savedPosition;
      // Start position comes from saved history for this item and ids, used only when the entry
      // reports it is resumable; otherwise it is 0.
      if (item == null) {
        savedPosition = null;
      } else {
        savedPosition = tracker.progressStore.find(item, tracker.primaryId, tracker.secondaryId);
      }
      if (!helper.createPlayerView(streamUrl, orDefault,
          savedPosition != null && savedPosition.isResumable() ? savedPosition.position : 0L,
          0L,
          false,
          helper.localSource == null ? "" : helper.audioLanguage, false)) {
        helper.retryPlayback();
        return;
      }
      if (helper.paused && helper.playerView != null) {
        helper.playerView.onHostPause();
      }
    }
  }

  public static void setFullscreenState(VodPlayerPane helper, boolean enable) {
    helper.setTvFullscreen(enable);
  }

  /**
   * Applies a PlaybackSource from the loader started in beginLoad, behind the same
   * closed/generation/loading guard. It collects quality heights, picks a start position, then
   * either builds the native player for kind "direct" or returns to the embed page through
   * playbackStarter.
   */
  public static void onPlaybackResolved(VodPlayerPane helper, int id, PlaybackSource result,
      long localHeight,
      long localWidth, boolean startPaused) {
    PlaybackProgressTracker localHelper = helper.progressTracker;
    PlaybackController localHelper2 = helper.engine;
    TreeSet localSet = helper.resolutions;

    if (helper.closed || id != helper.loadGeneration
        || !helper.loading) {
      return;
    }
    helper.loading = false;
    helper.progressBar.setVisibility(GONE);
    helper.handler.removeCallbacks(helper.timeoutTask);

    String mediaUrl = result.session;
    String streamUrl = result.audioLanguage;
    JSONArray quality = result.alternatives;
    JSONArray resolution = result.availableResolutions;
    String selectedResolution = result.provider;
    String kind = result.kind;
    String url = result.url;
    long durationMs = result.durationMs;
    helper.streamUrl = mediaUrl;

    // A matching provider string switches the controller onto its dedicated route before anything
    // loads.
    if ("vidsrc".equals(selectedResolution)) {
      localHelper2.enableDedicatedRoute();
    }

    // Gathers heights: listed ones only within 240..1080, the result's own resolution when
    // positive, and any positive resolution in the alternatives. From [144, 720, 1080, 2160], only
    // 720 and 1080 are added. The set is not cleared in this method, so heights from earlier loads
    // stay.
    for (int i = 0; i < resolution.length(); i++) {
      int tabId = resolution.optInt(i);
      if (tabId >= 240 && tabId <= 1080) {
        localSet.add(Integer.valueOf(tabId));
      }
    }
    int frameId = result.resolution;
    if (frameId > 0) {
      localSet.add(Integer.valueOf(frameId));
    }
    for (int value = 0; value < quality.length(); value++) {
      JSONObject resolutionObj = quality.optJSONObject(value);
      if (resolutionObj != null && resolutionObj.optInt("resolution") > 0) {
        localSet.add(Integer.valueOf(resolutionObj.optInt("resolution")));
      }
    }
    long durationMsUsed;
    // A non-negative localHeight is the caller's start position and is used as is. Otherwise the
    // tracker's saved position for this duration is used.
    if (localHeight >= 0) {
      durationMsUsed = localHeight;
    } else {
      durationMsUsed = localHelper.getSavedPosition(durationMs);
    }
    // If localWidth differs from the result's duration by more than max(60 s, a tenth), the
    // caller's position is dropped. resumePosition 0 with pendingDuration set also makes
    // createPlayerView start at 0. For example, 5 400 000 against 5 500 000 ms differ by 100 000,
    // within the 550 000 allowed, so the position is kept.
    if (localHeight >= 0 && !isDurationClose(localWidth, durationMs)) {
      durationMsUsed = 0;
      helper.resumePosition = 0;
      helper.pendingDuration = durationMs;
    }
    helper.sourceDuration = durationMs;
    helper.sourceId = streamUrl;
    // Any previous native player is removed before choosing a path, so only one surface is ever
    // active.
    helper.closePlayerView();
    helper.embedUrl = kind.equals("embed") ? url : null;
    // Embed fallback is allowed only for an embed result from the dedicated provider with an empty
    // audio language.
    helper.embedFallback = kind.equals("embed")
        && selectedResolution.equals("vidsrc")
        && streamUrl.isEmpty();
    helper.headers = result.headers;
    helper.audioLanguage = result.mimeType;
    helper.directPlayback = kind.equals("direct");
    if (helper.directPlayback) {
      // The controller is switched to native playback first. If that throws, an error panel
      // appears and nothing else runs.
      try {
        localHelper2.startNativePlayback();
      } catch (Exception exception) {
        helper.showError(
            "Playback is temporarily unavailable. Please try again.");
        return;
      }
      if (!helper.createPlayerView(url,
          (String) helper.headers.getOrDefault("Referer", url),
          durationMsUsed, durationMs, startPaused,
          helper.localSource == null ? "" : helper.audioLanguage, false)) {
        helper.retryPlayback();
      } else if (helper.paused && helper.playerView != null) {
        helper.playerView.onHostPause();
      }
      return;
    }
    // Embed path: shows the WebView and cursor again, clears the tracker's dirty flag, and reloads
    // the page.
    helper.embedUrl = url;
    helper.recovering = false;
    localHelper.dirty = false;
    helper.webView.setVisibility(VISIBLE);
    if (helper.remoteCursor != null) {
      helper.remoteCursor.setVisibility(VISIBLE);
    }
    helper.playbackStarter.run();
  }

  // Returns true when the navigation is blocked or redirected.
  public static boolean handleNavigation(VodPlayerPane helper, WebView view, Uri url) {
    String pageUrl;
    // An https url that belongs to the provider's host family is rewritten onto allowedHost and
    // loaded instead. If rewriting leaves it unchanged, it falls through to the host check.
    if (url != null && "https".equalsIgnoreCase(url.getScheme())
        && helper.allowedHost != null && !helper.allowedHost.isEmpty()
        && EmbedHostSettings.isVidsrcUrl(url.toString())) {
      pageUrl = EmbedHostSettings.rewriteHost(url.toString(), helper.allowedHost);
      if (!pageUrl.equals(url.toString())) {
        view.loadUrl(pageUrl);
        return true;
      }
    }
    // Allows about: and data: urls, plus https urls whose host equals allowedHost or, once
    // lowercased, ends with "." + allowedHost. With allowedHost example.org, player.example.org
    // passes but badexample.org does not. Anything else is blocked and reported; a null url is
    // blocked without a report.
    boolean matched = false;
    if (url != null) {
      String scheme = url.getScheme();
      String host = url.getHost();
      boolean baseMatch = "about".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme);
      matched = baseMatch || ("https".equalsIgnoreCase(scheme) && host != null
          && helper.allowedHost != null && !helper.allowedHost.isEmpty()
          && (host.equalsIgnoreCase(helper.allowedHost) || host.toLowerCase(Locale.ROOT)
          .endsWith("." + helper.allowedHost)));
    }
    if (!matched && url != null) {
      helper.playbackTracker.reportWebError(0, url.toString(), "navigation_blocked", true);
    }
    return !matched;
  }

  public static void requestFullscreen(VodPlayerPane helper) {
    helper.setTvFullscreen(true);
  }

  // Durations count as equal within a minute or a tenth of the second value.
  public static boolean isDurationClose(long first, long second) {
    // An unknown duration, zero or negative, never blocks a resume.
    if (first <= 0L || second <= 0L) {
      return true;
    }
    long diff = Math.abs(first - second);
    // The allowance uses the second value: 3 000 000 ms allows 300 000, while 400 000 ms gets the
    // 60 000 floor.
    long maxAllowed = Math.max(60000L, second / 10L);
    return diff <= maxAllowed;
  }

  /**
   * The pane's own fullscreen switch, separate from the WebView's HTML fullscreen. It hides or
   * shows the top bar, reapplies orientation and system bars, syncs the native controller, moves
   * focus, and shows controls.
   */
  private void setTvFullscreen(boolean enter) {
    Analytics.logEvent("fullscreen_changed", enter ? "entered" : "exited");
    fullscreen = enter;
    // 8 and 0 are View.GONE and View.VISIBLE.
    int visibility = enter ? 8 : 0;
    topBar.setVisibility(visibility);
    // Posted so the task runs after this layout change. onSizeChanged posts the same task code.
    post(new PlayerTask(this, 10));
    TvUtils.enterImmersive(activity);
    applyOrientation(enter);
    applySystemUi();
    if (playerView != null) {
      playerView.errorShown = enter;
      playerView.playerView.setFullscreenButtonState(enter);
      if (playerView.controller != null) {
        playerView.controller.fullscreen = enter;
        playerView.controller.updateLayout();
      }
      playerView.requestFocus();
    } else if (!keepWebView) {
      webView.requestFocus();
    }
    showControls();
  }

  /**
   * Runs when the app leaves the foreground. It pauses the native player, flushes pending
   * progress, cancels the delayed start, ends the open analytics attempt and timer with reason
   * app_background, and pauses the WebView unless it is kept or destroyed.
   */
  public final void onBackground() {
    if (gestureHandler != null) {
      gestureHandler.resetGesture();
    }
    paused = true;
    updateKeepScreenOn();
    if (playerView != null) {
      playerView.onHostPause();
    }
    progressTracker.flushPending();
    active = false;
    handler.removeCallbacks(startTask);
    PlaybackTracker localTracker = analytics;
    AttemptState localAttempt = localTracker.attempt;
    // Sends at most one paused event per pause. Buffering and stall state are cleared so time
    // spent away is not counted as a stall.
    if (localAttempt.active && !localAttempt.paused) {
      localAttempt.paused = true;
      localAttempt.sendEvent("paused", "app_background", null);
      localAttempt.bufferStartMs = -1L;
      localAttempt.stallPending = false;
    }
    localTracker.cancelStallCheck();
    PlaybackTimer localTimer = localTracker.playbackTimer;
    long localNow = SystemClock.elapsedRealtime();
    if (localTimer.active) {
      localTimer.accumulatePlayback(localNow);
      localTimer.buffering = false;
      localTimer.sendEvent(localNow, "video_observation_paused", "app_background");
    }
    Analytics.logEvent("player_background", "webview");
    if (!keepWebView && !webViewDestroyed) {
      webView.onPause();
    }
  }

  /**
   * Entering PiP remembers the current fullscreen state, forces fullscreen, hides controls at
   * once, and turns off the native controller and its buttons. Leaving restores the remembered
   * state. Repeated calls with the same value do nothing.
   */
  public final void setPictureInPicture(boolean enabled) {
    if (pictureInPicture == enabled) {
      return;
    }
    if (enabled) {
      wasFullscreen = fullscreen;
    }
    pictureInPicture = enabled;
    View cursorView = remoteCursor;
    if (enabled) {
      setTvFullscreen(true);
      PlayerTask localAction = hideControlsTask;
      handler.removeCallbacks(localAction);
      // Runs the hide task directly instead of waiting the usual 3 s.
      localAction.run();
      if (cursorView != null) {
        cursorView.setVisibility(GONE);
      }
    } else {
      setTvFullscreen(wasFullscreen);
      // The cursor returns only when the WebView is the active surface.
      if (cursorView != null && playerView == null) {
        cursorView.setVisibility(VISIBLE);
      }
    }
    if (playerView != null) {
      playerView.wasPlaying = enabled;
      if (playerView.controller != null) {
        NativeSubtitleController localController = playerView.controller;
        localController.pendingRefresh = enabled;
        View localView = localController.subtitlesButton;
        localView.setVisibility(enabled ? 8 : 0);
        localController.qualityButton.setVisibility(localView.getVisibility());
        localController.sizeButton.setVisibility(localView.getVisibility());
      }
      playerView.playerView.setUseController(!enabled);
      if (enabled) {
        playerView.playerView.hideController();
      }
    }
  }

  /**
   * Returns false only when the pane is closed or the retry budget is spent. Returning true covers
   * a started route switch, a posted retry, or a call that came before retryDeadline or during a
   * load or pending retry.
   */
  public final boolean tryRecover(String targetHost) {
    if (closed) {
      return false;
    }
    PlaybackController localWebSession = engine;
    if (SystemClock.elapsedRealtime() >= localWebSession.retryDeadline && !loading && !retryPending) {
      long now = SystemClock.elapsedRealtime();
      // lastRetryTime is set only when a window opens, so the 60 s counts from the first failure
      // in it, not the latest. A failure 70 s after that opening resets retryCount to 0.
      if (lastRetryTime == 0L || now - lastRetryTime > 60000L) {
        lastRetryTime = now;
        retryCount = 0;
      }

      // A route switch is tried first when a native player exists but never rendered a frame, or
      // when a retry was already used in this window.
      if (playerView != null && !playerView.frameRendered
          || retryCount > 0) {
        localWebSession.routeState.recordFailure(0, targetHost);
        if (localWebSession.tryRecover(targetHost, false)) {
          return true;
        }
      }
      // Two posted retries per window at most. With retryCount already 2, the call returns false
      // unless the route switch above succeeded.
      if (retryCount >= 2) {
        return false;
      }

      retryCount++;
      retryPending = true;
      handler.post(new PlayerTask(this, 12));
    }
    return true;
  }

  /**
   * Snapshots position, duration and play intent so a rebuilt player can resume. Without a player
   * it does nothing, and earlier values stay.
   */
  public final void captureState() {
    if (playerView == null) {
      return;
    }
    if (playerView.player != null) {
      // Before the inner player exists, the configured start position and bufferTimeoutMs stand in
      // for live values.
      resumePosition = Math.max(0, playerView.player.getCurrentPosition());
    } else {
      resumePosition = playerView.startPositionMs;
    }
    if (playerView.player != null) {
      pendingDuration = Math.max(0, playerView.player.getDuration());
    } else {
      pendingDuration = playerView.bufferTimeoutMs;
    }
    // While hostPaused, the stored wantsToPlay decides. Otherwise the live playWhenReady decides,
    // and a missing player counts as paused.
    resumePaused = playerView.hostPaused
        ? !playerView.wantsToPlay
        : playerView.player != null && !playerView.player.getPlayWhenReady();
  }

  /**
   * Gives up on a load still in progress. An entry source shows an error. An unproxied route first
   * records a failure for a fixed host and tries the controller's next route, and only falls back
   * to retryPlayback if that fails. A proxied route retries directly.
   */
  public final void failPendingLoad() {
    if (!loading) {
      return;
    }
    if (localSource != null) {
      showError(
          "Playback is temporarily unavailable. Go back to choose another source or audio language.");
    } else if (!engine.routeState.isProxied()) {
      engine.routeState.recordFailure(
          0, "popflix.dev");
      if (engine.tryRecover("popflix.dev",
          false)) {
        return;
      }
      retryPlayback();
    } else {
      retryPlayback();
    }
  }

  /**
   * Starts a native resolve for an entry source on loadExecutor. It returns at once when closed,
   * already loading, or without an entry source. captureState must run before closePlayerView
   * discards the player. The generation is bumped before the task is built, so the task carries
   * the new id.
   */
  public final void beginLoad() {
    if (closed || loading || localSource == null) {
      return;
    }
    seekHandled = false;
    lastSeek = 0;
    captureState();
    long localResume = resumePosition;
    long localPending = pendingDuration;
    boolean localResumePaused = resumePaused;
    playbackTracker.reset();
    if (!keepWebView && !webViewDestroyed) {
      // Blanks the page so it stops loading behind the native player.
      webView.stopLoading();
      webView.loadUrl("about:blank");
    }
    String localSourceUrl = streamUrl;
    loadGeneration++;
    closePlayerView();
    // The spinner is created on the first load and reused after that.
    if (progressBar == null) {
      progressBar = new ProgressBar(activity);
      addView(progressBar, new FrameLayout.LayoutParams(ThemeUtils.dpToPx(activity, 48),
          ThemeUtils.dpToPx(activity, 48), Gravity.CENTER));
    }
    progressBar.setVisibility(VISIBLE);
    loading = true;
    handler.removeCallbacks(retryTask);
    handler.removeCallbacks(timeoutTask);
    // Arms a 45 s timeout after removing any earlier timeout and retry posts.
    handler.postDelayed(timeoutTask, 45000);
    if (errorPanel != null) {
      removeView(errorPanel);
      errorPanel = null;
    }
    // The task receives copies of the snapshot, because createPlayerView resets those fields once
    // it uses them.
    PlaybackTask localTask = new PlaybackTask(this, localSourceUrl, loadGeneration, localResume, localPending,
        localResumePaused);
    loadTask = loadExecutor.submit(localTask);
  }

  /**
   * Builds the native player over the WebView and hides the web controls. It returns true if a
   * player already exists, and false when closed, after an earlier non-direct init failure, or
   * when building throws. On a throw it logs the cause class, marks initFailed for non-direct
   * playback, and posts an action holding the current page url.
   */
  public final boolean createPlayerView(String url, String referer, long startPosition, long duration,
      boolean startPaused, String audio, boolean useSavedPosition) {
    if (closed) {
      return false;
    }
    if (playerView != null) {
      return true;
    }
    boolean wasDirect = directPlayback;
    if (!wasDirect && initFailed) {
      return false;
    }
    String entrySource = localSource;
    WebView view = webView;
    try {
      // An entry source without a duration falls back to the one from the last PlaybackSource.
      if (duration <= 0L && entrySource != null) {
        duration = sourceDuration;
      }
      long position;
      // A captured resumePosition takes priority over the saved history position and the caller's
      // start position. It is used only when the durations are close, and its captured play state
      // overrides startPaused.
      if (resumePosition >= 0L) {
        position = isDurationClose(pendingDuration, duration) ? resumePosition : 0L;
        if (duration <= 0L) {
          duration = pendingDuration;
        }
        startPaused = resumePaused;
      } else if (!wasDirect && useSavedPosition) {
        position = progressTracker.getSavedPosition(duration);
        if (position <= 0L) {
          position = startPosition;
        }
      } else {
        position = startPosition;
      }
      // Non-direct sources switch the controller to native playback here, since onPlaybackResolved
      // did this only for direct results.
      if (!directPlayback) {
        engine.startNativePlayback();
      }
      recovering = true;
      handler.removeCallbacks(retryTask);
      if (customView != null) {
        exitWebViewFullscreen();
      }
      String userAgent;
      // Direct streams use the resolver's User-Agent when one was given, otherwise the WebView's
      // own.
      if (directPlayback && headers != null) {
        userAgent = (String) headers.getOrDefault("User-Agent",
            view.getSettings().getUserAgentString());
      } else {
        userAgent = view.getSettings().getUserAgentString();
      }
      PlayerTask endAction = new PlayerTask(this, 14);
      // Only entry sources pass resolver headers to the player.
      Map playerHeaders = entrySource != null ? headers : null;
      String sourceKey;
      if (entrySource == null) {
        sourceKey = "";
      } else {
        // When no source id came from the resolver, the media item's id is used.
        sourceKey = sourceId.isEmpty() && source != null ? source.sourceId : sourceId;
      }
      VideoPlayerView player = new VideoPlayerView(activity, url, referer, userAgent, position, duration,
          startPaused, progressTracker, analytics, endAction, playerHeaders, audio, sourceKey);
      playerView = player;
      // The quality action is attached only when there are at least two heights to choose from.
      if (entrySource != null && resolutions.size() > 1) {
        PlayerTask qualityAction = new PlayerTask(this, 15);
        NativeSubtitleController controller = player.controller;
        if (controller != null) {
          controller.pendingLoad = qualityAction;
        }
      }
      player.decoderFallback = new DecoderFallback(this);
      player.retryAction = new PlayerTask(this, 16);
      player.applySubtitleSelection(playerKind, variant, source != null ? source.contentId : "");
      player.fillModeListener = new PlayerConsumer(this, 2);
      player.start();
      if (seekRow != null) {
        seekRow.setVisibility(GONE);
      }
      // A pane already in the background starts its new player paused.
      if (paused) {
        player.onHostPause();
      }
      ((FrameLayout) view.getParent()).addView(player, new FrameLayout.LayoutParams(-1, -1));
      if (errorPanel != null) {
        removeView(errorPanel);
        errorPanel = null;
      }
      // Marks the bridge as native and counts starts, so diagnostics can tell page playback from
      // native playback.
      playbackTracker.nativePlayback = true;
      playbackTracker.nativeStarts++;
      view.setVisibility(GONE);
      if (remoteCursor != null) {
        remoteCursor.setVisibility(GONE);
      }
      if (qualityButton != null) {
        qualityButton.setVisibility(GONE);
      }
      if (subtitlesButton != null) {
        subtitlesButton.setVisibility(GONE);
      }
      if (audioButton != null) {
        audioButton.setVisibility(GONE);
      }
      if (sizeButton != null) {
        sizeButton.setVisibility(GONE);
      }
      PlayerConsumer sizeListener = new PlayerConsumer(this, 3);
      if (player.controller != null) {
        player.controller.subtitleSettings = sizeListener;
      }
      boolean fill = fillVideo;
      player.isStalled = fill;
      // Resize mode 4 is zoom, filling and cropping; 0 is fit, letterboxing.
      player.playerView.setResizeMode(fill ? 4 : 0);
      if (player.controller != null) {
        player.controller.updateSizeLabel(fill);
      }
      PlayerConsumer fullscreenToggle = new PlayerConsumer(this, 4);
      player.fullscreenListener = fullscreenToggle;
      player.playerView.setFullscreenButtonClickListener(new PlayerCallbacks(5, fullscreenToggle));
      // Building a native player always switches the pane to fullscreen.
      setTvFullscreen(true);
      player.requestFocus();
      view.post(new DeferredPlayerAction(4, this, player));
      // The snapshot is consumed here. The next build uses saved history again unless captureState
      // runs first.
      resumePosition = -1L;
      pendingDuration = 0L;
      resumePaused = false;
      return true;
    } catch (Exception | LinkageError error) {
      Bundle bundle = new Bundle();
      bundle.putString("cause_class", error.getClass().getSimpleName());
      analytics.onError("vod_software_init_failed", bundle);
      recovering = false;
      if (!directPlayback) {
        initFailed = true;
        String pageUrl = view.getUrl();
        if (pageUrl != null) {
          view.post(new DeferredPlayerAction(5, this, pageUrl));
        }
      }
    }
    return false;
  }

  public final long getSkipDurationMs() {
    // Proxied routes step by 15 s, others by 5 s. getLoadTimeoutMs and stallTimeout return the
    // same value.
    if (engine.routeState.isProxied()) {
      return 15000L;
    }
    return 5000L;
  }

  /** The load and stall timers use the same step as getSkipDurationMs (each waits at least 15 s). */
  public final long getLoadTimeoutMs() {
    return getSkipDurationMs();
  }

  public final long stallTimeout() {
    return getSkipDurationMs();
  }

  /**
   * Brings the window in line with isFullscreenActive. It sets the cutout mode on API 28+, then
   * hides or shows system bars through WindowInsetsController on API 30+ or legacy flags below
   * that. Finally it tells the activity when required, requests insets again, and refreshes the
   * size mode.
   */
  public final void applySystemUi() {
    boolean longerFullscreen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    MainActivity hostActivity = activity;
    if (longerFullscreen) {
      WindowManager.LayoutParams newAttrs = hostActivity.getWindow().getAttributes();
      int useCutoutMode;
      if (isFullscreenActive()) {
        // 1 is the short-edges cutout mode, which lets fullscreen video reach into the cutout
        // area. Leaving fullscreen restores the mode captured at construction.
        useCutoutMode = 1;
      } else {
        useCutoutMode = cutoutMode;
      }
      // Attributes are written only when the mode differs, which avoids a needless window
      // relayout.
      if (TransportBridge.getLayoutInDisplayCutoutMode(newAttrs) != useCutoutMode) {
        TransportBridge.setLayoutInDisplayCutoutMode(newAttrs, useCutoutMode);
        hostActivity.getWindow().setAttributes(newAttrs);
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && hostActivity.getWindow().getInsetsController() != null) {
      WindowInsetsController insetsController = hostActivity.getWindow().getInsetsController();
      // TV always hides the system bars. Elsewhere they are hidden only in fullscreen.
      if (isFullscreenActive() || TvUtils.isTvDevice(hostActivity)) {
        insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(WindowInsets.Type.systemBars());
      } else {
        insetsController.show(WindowInsets.Type.systemBars());
      }
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      int visibilityFlags;
      if (!isFullscreenActive() && !TvUtils.isTvDevice(hostActivity)) {
        visibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      } else {
        visibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      }
      hostActivity.getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);
    }
    if (ScreenState.reportsFullscreen(hostActivity)) {
      hostActivity.playerFullscreenChanged(isFullscreenActive());
    }
    hostActivity.getWindow().getDecorView().requestApplyInsets();
    updateVideoSizeMode();
  }

  /**
   * Shows each applicable overlay control and arms the 3 s hide timer. Nothing happens while an
   * error panel or PiP is up. The timer is removed first and then posted once per shown control,
   * so all those posts fire together about 3 s later. Page controls show only while no native
   * player exists, and layoutControls then places what is visible.
   */
  public final void showControls() {
    if (errorPanel == null && !pictureInPicture) {
      PlayerTask actionRunnable = hideControlsTask;
      handler.removeCallbacks(actionRunnable);
      View container;
      if (!closed && castButton != null) {
        castButton.setVisibility(View.VISIBLE);
        castButton.bringToFront();
        handler.postDelayed(actionRunnable, 3000L);
      }
      if (!closed && playerView == null && seekRow != null) {
        container = seekRow;
        LayoutParams params = (LayoutParams) container.getLayoutParams();
        Context ctx = activity;
        if (TvUtils.isTvDevice(ctx)) {
          // On TV the seek row sits 68 dp down, under the top bar, in windowed mode, and 8 dp down
          // once the bar is hidden.
          params.topMargin = ThemeUtils.dpToPx(ctx,
              (!fullscreen && customView == null) ? 68f : 8f);
        }
        container.setLayoutParams(params);
        container.setVisibility(View.VISIBLE);
        container.bringToFront();
        handler.postDelayed(actionRunnable, 3000L);
      }
      if (!closed && playerView == null && qualityButton != null) {
        container = qualityButton;
        container.setVisibility(View.VISIBLE);
        container.bringToFront();
        handler.postDelayed(actionRunnable, 3000L);
      }
      if (!closed && playerView == null && subtitlesButton != null) {
        container = subtitlesButton;
        container.setVisibility(View.VISIBLE);
        container.bringToFront();
        handler.postDelayed(actionRunnable, 3000L);
      }
      if (!closed && playerView == null && audioButton != null && audioEnabled) {
        container = audioButton;
        container.setVisibility(View.VISIBLE);
        container.bringToFront();
        handler.postDelayed(actionRunnable, 3000L);
      }
      if (!closed && (fullscreen || customView != null)
          && exitFullscreenButton != null) {
        container = exitFullscreenButton;
        container.setVisibility(View.VISIBLE);
        container.bringToFront();
        handler.postDelayed(actionRunnable, 3000L);
      }
      // The size button shows without re-arming the hide timer on its own.
      if (!closed && playerView == null && sizeButton != null) {
        container = sizeButton;
        container.setVisibility(View.VISIBLE);
        container.bringToFront();
      }
      layoutControls();
    }
  }

  @Override
  public final boolean dispatchGenericMotionEvent(MotionEvent event) {
    // 7 is ACTION_HOVER_MOVE, so moving a mouse pointer brings the controls back.
    if (event.getActionMasked() == 7) {
      showControls();
    }
    return super.dispatchGenericMotionEvent(event);
  }

  @Override
  public final boolean dispatchTouchEvent(MotionEvent event) {
    // The gesture handler is created on the first touch.
    if (gestureHandler == null) {
      gestureHandler = new PlayerGestureHandler(activity);
    }

    // Gestures are enabled only in fullscreen. Result 1 means the handler took the stream:
    // children get an ACTION_CANCEL copy so they drop the touch. Result 2 consumes the event
    // silently. Any other result passes through.
    int result = gestureHandler.handleTouch(event, this, !closed && (fullscreen || customView != null));
    if (result == 1) {
      MotionEvent cancelEvent = MotionEvent.obtain(event);
      cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
      super.dispatchTouchEvent(cancelEvent);
      cancelEvent.recycle();
      return true;
    } else if (result == 2) {
      return true;
    }

    if (event.getActionMasked() == MotionEvent.ACTION_DOWN
        || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
      showControls();
    }
    return super.dispatchTouchEvent(event);
  }

  /**
   * The screen stays on only when keepAwake is set, the pane is open and not paused. The HTML
   * fullscreen view gets the same flag.
   */
  public final void updateKeepScreenOn() {
    boolean shouldKeep = keepAwake && !closed && !paused;
    setKeepScreenOn(shouldKeep);
    if (customView != null) {
      customView.setKeepScreenOn(shouldKeep);
    }
  }

  /**
   * Pushes the fill choice to all three places: the size button text, the native player's resize
   * mode and label, and the page through injected controls.
   */
  public final void updateVideoSizeMode() {
    if (sizeButton != null) {
      sizeButton.setText(fillVideo
          ? tv.fenreren.android.R.string.vod_size_fill
          : tv.fenreren.android.R.string.vod_size_fit);
      sizeButton.setContentDescription(activity.getString(fillVideo
          ? tv.fenreren.android.R.string.vod_size_fill_description
          : tv.fenreren.android.R.string.vod_size_fit_description));
    }
    if (playerView != null) {
      playerView.isStalled = fillVideo;
      playerView.playerView.setResizeMode(fillVideo ? 4 : 0);
      if (playerView.controller != null) {
        playerView.controller.updateSizeLabel(fillVideo);
      }
    }
    if (webView != null && !keepWebView && !webViewDestroyed) {
      // Each script checks for the injected controls object first, so pages without it ignore the
      // call.
      webView.evaluateJavascript(
          "window.__fenrerenControls && window.__fenrerenControls.scaleTree("
              + fillVideo + ")",
          null);
      webView.evaluateJavascript(
          "window.__fenrerenControls && window.__fenrerenControls.fullscreenTree("
              + isFullscreenActive() + ")",
          null);
    }
  }

  /**
   * Stops any load, removes the native player, then shows the decode-failure panel.
   * onDecodeStatus("exhausted") builds that panel first, so its first child exists and its text is
   * replaced by message.
   */
  public final void showError(String message) {
    if (closed) {
      return;
    }
    loadGeneration++;
    loading = false;
    directPlayback = false;
    handler.removeCallbacks(timeoutTask);
    handler.removeCallbacks(retryTask);
    if (loadTask != null) {
      loadTask.cancel(true);
    }
    if (progressBar != null) {
      progressBar.setVisibility(GONE);
    }
    closePlayerView();
    onDecodeStatus("exhausted");
    TextView errorTextView;
    if (errorPanel != null && errorPanel.getChildCount() > 0
        && (errorPanel.getChildAt(0) instanceof TextView)) {
      errorTextView = (TextView) errorPanel.getChildAt(0);
      errorTextView.setText(message);
    }
  }

  /**
   * Tears down once; later calls only reset gestures. Order: mark closed, dismiss the dialog,
   * cancel the load, close the player and options bridge, release the controller and its proxy,
   * stop diagnostics, drop every handler post, end analytics, leave fullscreen, then destroy the
   * WebView.
   */
  public final void closePlayer() {
    if (gestureHandler != null) {
      gestureHandler.resetGesture();
    }
    if (closed) {
      return;
    }
    closed = true;
    if (dialog != null) {
      ProxyRequests.dismissQuietly(dialog);
    }
    updateKeepScreenOn();
    loading = false;
    if (loadTask != null) {
      loadTask.cancel(true);
    }
    if (playerView != null) {
      playerView.close();
    }
    if (optionsBridge != null) {
      if (keepWebView) {
        optionsBridge.destroy();
      } else if (!optionsBridge.destroyed) {
        optionsBridge.sendCommand("close", null);
        if (optionsBridge.legacyBridge) {
          optionsBridge.webView
              .removeJavascriptInterface("FenreRenOptions");
        }
        optionsBridge.destroy();
      }
    }
    PlaybackController localSession = engine;
    // The release guard makes controller teardown run once. The attempt and route counters are
    // bumped under the route state's lock so work tied to the old values can notice.
    if (!localSession.released) {
      localSession.released = true;
      localSession.attemptId++;
      VodSession localState = localSession.routeState;
      synchronized (localState) {
        localState.closed = true;
        localState.routeSwitches++;
      }
      PlaybackController.instances.remove(localSession);
      // The local proxy is stopped only if this controller is the current one, and its listeners
      // are cleared first.
      if (PlaybackController.current == localSession && localSession.engine != null) {
        LocalProxyServer localServer = localSession.engine;
        localServer.requestListener = null;
        localServer.stateListener = null;
        localSession.engine.stop();
        PlaybackController.current = null;
      }
      if (WebViewFeature.isFeatureSupported("PROXY_OVERRIDE")) {
        drataren.TaskRunner proxyTask = new drataren.TaskRunner(11);
        ArrayDeque taskQueue = PlaybackController.pendingTasks;
        taskQueue.add(proxyTask);
        // The proxy task runs at once only when it is the only queued task.
        if (taskQueue.size() == 1) {
          proxyTask.run();
        }
      }
    }
    PlayerDiagnosticsBridge localBridge = playbackTracker;
    localBridge.destroyed = true;
    localBridge.release();
    if (cleanupTask != null) {
      cleanupTask.cancel(true);
    }
    // Removes every pending post on this handler: timeout, retry, start, hide and any queued
    // player tasks.
    handler.removeCallbacksAndMessages(null);
    PlaybackTracker localTracker = analytics;
    AttemptState localAttempt = localTracker.attempt;
    if (localAttempt.active) {
      localAttempt.sendEvent("stopped", "player_closed", null);
      localAttempt.active = false;
    }
    localTracker.mainHandler
        .removeCallbacks(localTracker.requestTimeout);
    localTracker.cancelStallCheck();
    localTracker.playbackTimer.stop(SystemClock.elapsedRealtime(),
        "player_closed");
    Analytics.logEvent("player_closed", "webview");
    exitWebViewFullscreen();
    if (fullscreen) {
      setTvFullscreen(false);
    }
    // With keepWebView set, progress reporting is silenced and the WebView destroyed at once.
    // Otherwise destruction waits until pending progress is flushed.
    if (keepWebView) {
      PlaybackProgressTracker localHelper = progressTracker;
      localHelper.suppressed = true;
      localHelper.pendingCallbacks.clear();
      destroyWebView();
      return;
    }
    PlayerTask destroyTask = new PlayerTask(this, 11);
    progressTracker.flushThenRun(destroyTask);
  }

  /**
   * Builds one seek button. The offset's sign picks the tag, and the offset goes to the click
   * listener.
   */
  public final TextView createSeekButton(
      int seekOffset, String label, String description) {
    MainActivity ctx = activity;
    TextView button = ThemeUtils.createBoldLabel(ctx, label, 16);
    button.setTag(seekOffset < 0 ? "player-rewind-15" : "player-forward-15");
    button.setContentDescription(description);
    button.setGravity(Gravity.CENTER);
    button.setFocusable(true);
    button.setBackground(ThemeUtils.createRoundedDrawable(-299880133, 10, ctx));
    button.setOnFocusChangeListener(
        new FocusHighlightListener2(this, button, 0));
    button.setOnClickListener(
        new t2.k_2(seekOffset, 1, this));
    return button;
  }

  /**
   * Reacts to decode-recovery status. "recovered" ends recovery and resets resumeTime. "started"
   * opens an automatic-recovery analytics request. Any other status lets the screen sleep and
   * builds a full-screen error panel with a back button. Every status removes an old panel first.
   */
  public final void onDecodeStatus(String status) {
    if (closed) {
      return;
    }
    recovering = !status.equals("recovered");
    handler.removeCallbacks(retryTask);
    if (errorPanel != null) {
      removeView(errorPanel);
      errorPanel = null;
    }
    if (!recovering) {
      recoveryReset = true;
      resumeTime = 0L;
      return;
    }
    if (status.equals("started")) {
      analytics.startRequest("automatic_recovery",
          "media_decode_recovery");
      return;
    }
    keepAwake = false;
    updateKeepScreenOn();
    analytics.onError("media_decode_alternatives_exhausted",
        new Bundle());
    errorPanel = new LinearLayout(activity);
    errorPanel.setOrientation(LinearLayout.VERTICAL);
    errorPanel.setGravity(Gravity.CENTER);
    errorPanel.setBackgroundColor(Color.BLACK);
    ThemeUtils.setPaddingDp(24, 24, errorPanel);
    TextView errorLabel = ThemeUtils.createBoldLabel(activity,
        activity.getString(
            tv.fenreren.android.R.string.player_decode_failed),
        18);
    errorLabel.setGravity(Gravity.CENTER);
    errorPanel.addView(errorLabel,
        new LinearLayout.LayoutParams(-1, -2));

    TextView backLabel = ThemeUtils.createBoldLabel(activity,
        activity.getString(tv.fenreren.android.R.string.back), 18);
    backLabel.setGravity(Gravity.CENTER);
    backLabel.setFocusable(true);
    backLabel.setBackground(
        ThemeUtils.createRoundedDrawable(ThemeUtils.colorSurface, 10, activity));
    backLabel.setFocusableInTouchMode(true);
    backLabel.setOnClickListener(new PlayerButtonListener(this, 6));

    backLabel.setOnFocusChangeListener(
        new FocusHighlightListener2(this, backLabel, 1));

    LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(ThemeUtils.dpToPx(activity, 180),
        ThemeUtils.dpToPx(activity, 52));
    navParams.topMargin = ThemeUtils.dpToPx(activity, 20);

    errorPanel.addView(backLabel, navParams);

    addView(errorPanel, new LayoutParams(-1, -1));
    errorPanel.bringToFront();
    // Focus is moved to the back button after layout, so the remote lands on it.
    backLabel.post(new DispatchRunnable(4, backLabel));
  }

  public final void closePlayerView() {
    VideoPlayerView localView = playerView;
    if (localView != null) {
      // The field is cleared before close() runs, so any call made during closing sees no player.
      playerView = null;
      localView.close();
      ViewParent parentView = localView.getParent();
      if (parentView instanceof ViewGroup) {
        ((ViewGroup) parentView).removeView(localView);
      }
    }
  }

  @Override
  public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    // A size change posts the same task as a fullscreen change.
    post(new PlayerTask(this, 10));
  }

  /**
   * Destroys the WebView once. Unless it is kept, the page is blanked and its history and children
   * cleared. The view is detached from its parent before destroy(), as WebView requires.
   */
  public final void destroyWebView() {
    if (webViewDestroyed) {
      return;
    }
    webViewDestroyed = true;
    if (!keepWebView) {
      webView.stopLoading();
      webView.loadUrl("about:blank");
      webView.clearHistory();
      webView.removeAllViews();
    }
    ViewParent parentView = webView.getParent();
    if (parentView instanceof ViewGroup) {
      ((ViewGroup) parentView).removeView(webView);
    }
    webView.destroy();
  }

  public final void setKeepAwake(boolean enabled) {
    // Page requests are ignored while a native player or decode recovery controls playback.
    if (playerView == null && !recovering) {
      keepAwake = enabled;
      updateKeepScreenOn();
    }
  }

  /**
   * Captures state, then picks one of three paths. An entry source goes back to the embed page
   * when fallback is allowed, or shows an error. Any other open source without keepWebView reloads
   * the page and re-arms the 1.5 s start task. With keepWebView the pane closes once.
   */
  public final void retryPlayback() {
    captureState();
    String sourceUrl = localSource;
    if (sourceUrl != null) {
      if (embedFallback && embedUrl != null) {
        // Bumping the generation makes results still in flight from the abandoned load be ignored.
        loadGeneration++;
        loading = false;
        directPlayback = false;
        handler.removeCallbacks(timeoutTask);
        if (progressBar != null) {
          progressBar.setVisibility(GONE);
        }
        if (loadTask != null) {
          loadTask.cancel(true);
        }
        closePlayerView();
        recovering = false;
        progressTracker.dirty = false;
        webView.setVisibility(VISIBLE);
        if (remoteCursor != null) {
          remoteCursor.setVisibility(VISIBLE);
        }
        playbackStarter.run();
      } else {
        showError(
            "This source could not play this video. Go back to choose another source or audio language.");
      }
      return;
    }
    if (!closed) {
      if (!keepWebView) {
        loadGeneration++;
        if (progressBar != null) {
          progressBar.setVisibility(GONE);
        }
        loading = false;
        directPlayback = false;
        if (loadTask != null) {
          loadTask.cancel(true);
        }
        handler.removeCallbacks(timeoutTask);
        if (playerView != null) {
          VideoPlayerView localView = playerView;
          playerView = null;
          localView.close();
          ViewGroup parentView = (ViewGroup) localView.getParent();
          // The player's parent is assumed to be a ViewGroup; it is cast without a check.
          parentView.removeView(localView);
        }
        recovering = false;
        progressTracker.dirty = false;
        webView.setVisibility(VISIBLE);
        if (remoteCursor != null) {
          remoteCursor.setVisibility(VISIBLE);
        }
        playbackStarter.run();
        handler.removeCallbacks(startTask);
        handler.postDelayed(startTask, 1500L);
        return;
      }
      // closeScheduled makes this path run once, even if retries keep arriving.
      if (!closed && !closeScheduled) {
        closeScheduled = true;
        closePlayer();
        handler.post(new PlayerTask(this, 7));
      }
    }
  }

  /**
   * Focus goes to the native player first, then the HTML fullscreen view, then the WebView unless
   * it is kept.
   */
  public final void focusPlayer() {
    if (playerView != null) {
      playerView.requestFocus();
    } else if (customView != null) {
      customView.requestFocus();
    } else if (!keepWebView) {
      webView.requestFocus();
    }
  }

  /**
   * Back leaves one layer at a time: a focused overlay control returns focus to the player, HTML
   * fullscreen ends, pane fullscreen ends, and only then scheduleReload runs.
   */
  public final void handleBack() {
    if ((sizeButton != null && sizeButton.hasFocus())
        || (rewindButton != null && rewindButton.hasFocus())
        || (forwardButton != null && forwardButton.hasFocus())
        || (subtitlesButton != null && subtitlesButton.hasFocus())
        || (qualityButton != null && qualityButton.hasFocus())
        || (audioButton != null && audioButton.hasFocus())) {
      focusPlayer();
      showControls();
    } else if (customView != null) {
      exitWebViewFullscreen();
    } else if (fullscreen) {
      setTvFullscreen(false);
    } else {
      scheduleReload();
    }
  }

  /**
   * TV remote routing; it returns true when the key is consumed. Non-TV devices, closed panes, a
   * kept WebView without native player, and the error panel all return false, so the activity
   * handles the key.
   */
  public final boolean handleKeyEvent(KeyEvent event) {
    if (!TvUtils.isTvDevice(activity) || closed
        || (keepWebView && playerView == null)
        || errorPanel != null) {
      return false;
    }
    if (playerView != null) {
      // MENU toggles fullscreen only on the first down event; repeats and key-up are still
      // consumed.
      if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
            && event.getRepeatCount() == 0) {
          setTvFullscreen(!fullscreen);
        }
        return true;
      }
      VideoPlayerView localView = playerView;
      View progressView = localView.playerView
          .findViewById(tv.fenreren.android.R.id.exo_progress);
      int keyCode = event.getKeyCode();
      if (progressView instanceof DefaultTimeBar) {
        DefaultTimeBar progressBar = (DefaultTimeBar) progressView;
        // DPAD_DOWN opens the controller and focuses the time bar.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            localView.playerView.showController();
            progressBar.requestFocus();
          }
          return true;
        }
        if (progressBar.hasFocus()) {
          if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
              || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Hold-to-seek speeds up: 5 s steps at first, 15 s after 0.8 s held, 30 s after 2 s. A
            // repeat 1 200 ms after the down gives 15 000 ms.
            long repeatTime = event.getRepeatCount() == 0 ? 0
                : event.getEventTime() - event.getDownTime();
            progressBar.setKeyTimeIncrement(
                repeatTime >= 2000 ? 30000
                    : repeatTime >= 800 ? 15000 : 5000);
            localView.playerView.showController();
            return progressBar.dispatchKeyEvent(event);
          }
          // UP from the time bar focuses play/pause.
          if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
              View playButton = localView.playerView
                  .findViewById(tv.fenreren.android.R.id.exo_play_pause);
              if (playButton != null) {
                playButton.requestFocus();
              }
            }
            return true;
          }
        }
      }
      NativeSubtitleController localController = localView.controller;
      if (localController != null) {
        View qualityView = localController.qualityButton;
        View sizeView = localController.sizeButton;
        View subtitleView = localController.subtitlesButton;
        boolean handled = false;
        // CAPTIONS toggles subtitles once per press. A focused controller button receives the key
        // itself. Otherwise UP opens the controller and focuses the subtitles button.
        if (event.getKeyCode() == KeyEvent.KEYCODE_CAPTIONS) {
          if (event.getAction() == KeyEvent.ACTION_DOWN
              && event.getRepeatCount() == 0) {
            localController.toggleCaptions();
          }
          handled = true;
        } else if (sizeView.hasFocus()) {
          handled = sizeView.dispatchKeyEvent(event);
        } else if (qualityView.hasFocus()) {
          handled = qualityView.dispatchKeyEvent(event);
        } else if (subtitleView.hasFocus()) {
          handled = subtitleView.dispatchKeyEvent(event);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
            && event.getAction() == KeyEvent.ACTION_DOWN) {
          localController.playerView.showController();
          subtitleView.setVisibility(VISIBLE);
          subtitleView.requestFocus();
          handled = true;
        }
        if (handled) {
          return true;
        }
      }
      return localView.playerView.dispatchKeyEvent(event);
    }
    int keyCode = event.getKeyCode();
    int eventAction = event.getAction();
    WebView webView = this.webView;
    // Every key-down wakes the page controls and the overlay before routing.
    if (eventAction == KeyEvent.ACTION_DOWN) {
      webView.evaluateJavascript(
          "window.__fenrerenControls && window.__fenrerenControls.wakeTree()",
          null);
      showControls();
    }

    if (keyCode == KeyEvent.KEYCODE_MENU) {
      if (event.getAction() == KeyEvent.ACTION_DOWN
          && event.getRepeatCount() == 0) {
        setTvFullscreen(!fullscreen);
      }
      return true;
    }

    if (keyCode == KeyEvent.KEYCODE_CAPTIONS) {
      if (event.getAction() == KeyEvent.ACTION_DOWN
          && event.getRepeatCount() == 0) {
        optionsBridge.show(false);
      }
      return true;
    }

    // Left/right focus order of the overlay controls. The audio button joins only when enabled.
    ArrayList controlViews = new ArrayList();
    if (sizeButton != null) {
      controlViews.add(sizeButton);
    }
    if (qualityButton != null) {
      controlViews.add(qualityButton);
    }
    if (rewindButton != null) {
      controlViews.add(rewindButton);
    }
    if (forwardButton != null) {
      controlViews.add(forwardButton);
    }
    if (audioEnabled && audioButton != null) {
      controlViews.add(audioButton);
    }
    if (subtitlesButton != null) {
      controlViews.add(subtitlesButton);
    }
    TextView localSubtitlesButton = subtitlesButton;
    // Finds the focused control by direct child first, then by any control holding focus. The seek
    // buttons need the second step, because the focused child of this pane is then seekRow, which
    // is not in the list.
    int sizeViewIndex = controlViews.indexOf(getFocusedChild());
    if (sizeViewIndex < 0) {
      java.util.Iterator iterator = controlViews.iterator();
      for (int viewIndex = 0; iterator.hasNext(); viewIndex++) {

        if (((View) iterator.next()).hasFocus()) {
          sizeViewIndex = viewIndex;
          break;
        }
      }
    }
    // Left/right moves within the list and stops at both ends. Up returns to the player. Other
    // keys are not consumed.
    if (sizeViewIndex >= 0) {
      if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT
          && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            focusPlayer();
            showControls();
          }
          return true;
        }
        return false;
      }
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        int focusIndex = sizeViewIndex
            + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1
            : 1);
        if (focusIndex >= 0 && focusIndex < controlViews.size()) {
          ((View) controlViews.get(focusIndex))
              .requestFocus();
        }
        return true;
      }
      return true;
    }
    CursorView cursor = remoteCursor;
    // DPAD_DOWN jumps to subtitles from HTML fullscreen, or from the page while the cursor is
    // hidden.
    if (localSubtitlesButton != null
        && keyCode == KeyEvent.KEYCODE_DPAD_DOWN
        && (customView != null
        || (webView.hasFocus()
        && (cursor == null || !cursor.showCursor)))) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        showControls();
        localSubtitlesButton.requestFocus();
      }
      return true;
    }
    if (customView != null) {
      return false;
    }
    boolean consumed = false;
    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
        || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
        || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
      if (event.getAction() == KeyEvent.ACTION_DOWN
          && event.getRepeatCount() == 0) {
        // The script searches the top document, then each frame recursively, for the first video
        // element and plays, pauses or toggles it. Errors, such as access to cross-origin frames,
        // are caught, so the search goes on or returns false.
        String playScript = "(function f(w){try{var v=w.document.querySelector('video');if(v){";
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
          playScript += "v.play()";
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
            || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
          playScript += "v.pause()";
        } else {
          playScript += "v.paused?v.play():v.pause()";
        }
        webView.evaluateJavascript(playScript
            + ";return true;}for(var i=0;i<w.frames.length;i++)if(f(w.frames[i]))return true;}catch(e){}return false;})(window)", null);
      }
      consumed = true;
    } else if (cursor != null && cursor.webView.hasFocus()) {
      View cursorTarget = cursor.webView;
      int keyCode2 = event.getKeyCode();
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        cursor.showCursor = true;
        DispatchRunnable hideAction = cursor.hideRunnable;
        cursor.removeCallbacks(hideAction);
        cursor.postDelayed(hideAction, 3000L);
        cursor.invalidate();
      }
      if (keyCode2 != KeyEvent.KEYCODE_DPAD_CENTER
          && keyCode2 != KeyEvent.KEYCODE_ENTER
          && keyCode2 != KeyEvent.KEYCODE_NUMPAD_ENTER) {
        // 19 to 22 are DPAD_UP, DOWN, LEFT and RIGHT. Other keys are left to the WebView.
        if (keyCode2 < KeyEvent.KEYCODE_DPAD_UP
            || keyCode2 > KeyEvent.KEYCODE_DPAD_RIGHT) {
          return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          // Steps 12 dp, or 26 dp once the key has repeated more than five times.
          float moveSpeed = ThemeUtils.dpToPx(cursor.getContext(),
              event.getRepeatCount() > 5 ? 26f : 12f);

          // UP within one step of the top edge leaves the page for the back button, if it is on
          // screen.
          if (keyCode2 == KeyEvent.KEYCODE_DPAD_UP
              && cursor.cursorY <= moveSpeed && backButton.isShown()) {
            backButton.requestFocus();
            cursor.invalidate();
          } else {
            if (keyCode2 == KeyEvent.KEYCODE_DPAD_LEFT) {
              cursor.cursorX -= moveSpeed;
            }
            if (keyCode2 == KeyEvent.KEYCODE_DPAD_RIGHT) {
              cursor.cursorX += moveSpeed;
            }
            if (keyCode2 == KeyEvent.KEYCODE_DPAD_UP) {
              cursor.cursorY -= moveSpeed;
            }
            if (keyCode2 == KeyEvent.KEYCODE_DPAD_DOWN) {
              cursor.cursorY += moveSpeed;
            }
            // The cursor is clamped 2 px inside the overlay.
            cursor.cursorX = Math.max(2.0F, Math.min(
                cursor.getWidth() - 2, cursor.cursorX));
            cursor.cursorY = Math.max(2.0F, Math.min(
                cursor.getHeight() - 2, cursor.cursorY));
            cursor.invalidate();
          }
        }
        consumed = true;
      } else {
        // The click is sent on key-up as a touch down/up pair 30 ms apart at the cursor position.
        if (event.getAction() == KeyEvent.ACTION_UP) {
          long eventTime = SystemClock.uptimeMillis();
          MotionEvent downEvent = MotionEvent.obtain(eventTime, eventTime,
              MotionEvent.ACTION_DOWN, cursor.cursorX, cursor.cursorY, 0);
          MotionEvent upEvent = MotionEvent.obtain(eventTime, eventTime + 30, MotionEvent.ACTION_UP,
              cursor.cursorX, cursor.cursorY, 0);
          cursorTarget.dispatchTouchEvent(downEvent);
          cursorTarget.dispatchTouchEvent(upEvent);
          downEvent.recycle();
          upEvent.recycle();
        }
        consumed = true;
      }
    }
    return consumed;
  }

  /**
   * Leaves HTML fullscreen. It removes the custom view, shows the normal layout, recomputes
   * orientation and bars for the pane's own fullscreen state, refocuses the page on TV, and
   * notifies the page last.
   */
  public final void exitWebViewFullscreen() {
    if (customView != null) {
      Analytics.logEvent("fullscreen_changed",
          "exited_webview");
      removeView(customView);
      customView = null;
      contentLayout.setVisibility(VISIBLE);
      Activity hostActivity = activity;
      // The flags are reset first, then applySystemUi sets the final state.
      hostActivity.getWindow().getDecorView().setSystemUiVisibility(
          Build.VERSION.SDK_INT < Build.VERSION_CODES.R
              ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              : 0);
      hostActivity.getWindow().getDecorView().requestApplyInsets();
      TvUtils.enterImmersive(hostActivity);
      applyOrientation(fullscreen);
      applySystemUi();
      showControls();
      if (TvUtils.isTvDevice(hostActivity)
          && !keepWebView) {
        webView.requestFocus();
      }
      if (customViewCallback != null) {
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
      }
    }
  }

  /**
   * Any of the three modes counts, and all of them are used for cutout, bars and layout.
   */
  public final boolean isFullscreenActive() {
    return fullscreen || customView != null || pictureInPicture;
  }

  /**
   * Places overlay controls by hand. With a native player, only the cast and exit buttons are
   * placed, and the controller learns how much width to leave at the right. Otherwise controls
   * flow from the top-left corner, inset by the display cutout.
   */
  public final void layoutControls() {
    // Skipped before the first layout, since positions depend on the width.
    if (getWidth() <= 0) {
      return;
    }

    MainActivity context = activity;
    int margin = ThemeUtils.dpToPx(context, 8f);
    int startLeft = margin;
    // In windowed mode controls start below the top bar.
    int startTop = margin
        + (fullscreen || customView != null ? 0 : topBar.getHeight());
    Rect cutoutRect = UpdateDownloader.getDisplayCutoutRect(context,
        isFullscreenActive());

    ImageButton castView = castButton;
    TextView fullscreenExitView = exitFullscreenButton;
    int reservedWidth;
    if (playerView != null) {
      if (fullscreenExitView != null
          && (fullscreen || customView != null)) {
        // 164 dp is the 156 dp exit button plus an 8 dp gap. 56 dp is the 48 dp cast button plus a
        // gap.
        reservedWidth = ThemeUtils.dpToPx(context, 164f);
      } else if (castView != null) {
        reservedWidth = ThemeUtils.dpToPx(context, 56f);
      } else {
        reservedWidth = 0;
      }
      NativeSubtitleController controller = playerView.controller;
      if (controller != null && controller.reservedWidth != reservedWidth) {
        controller.reservedWidth = reservedWidth;
        controller.updateLayout();
      }
      if (castView != null) {
        // In fullscreen the cast button drops 56 dp so it sits below the exit button.
        int castTop = startTop + cutoutRect.top
            + (fullscreen || customView != null
            ? ThemeUtils.dpToPx(context, 56f) : 0);
        int castLeft = getWidth() - cutoutRect.right
            - margin - ThemeUtils.dpToPx(context, 48f);
        placeView(castView, castLeft,
            castTop, ThemeUtils.dpToPx(context, 48f),
            ThemeUtils.dpToPx(context, 48f));
      }
      if (fullscreenExitView != null) {
        int exitLeft = getWidth() - cutoutRect.right
            - margin - ThemeUtils.dpToPx(context, 156f);
        int exitTop = margin + cutoutRect.top;
        placeView(fullscreenExitView, exitLeft,
            exitTop, ThemeUtils.dpToPx(context, 156f),
            ThemeUtils.dpToPx(context, 44f));
      }
      return;
    }

    ArrayList visibleButtons = new ArrayList();
    if (sizeButton != null) {
      visibleButtons.add(sizeButton);
    }
    if (qualityButton != null) {
      visibleButtons.add(qualityButton);
    }
    if (audioEnabled && audioButton != null) {
      visibleButtons.add(audioButton);
    }
    if (subtitlesButton != null) {
      visibleButtons.add(subtitlesButton);
    }
    if (TvUtils.isTvDevice(context) && seekRow != null) {
      visibleButtons.add(seekRow);
    }
    if (castView != null) {
      visibleButtons.add(castView);
    }
    if (fullscreenExitView != null
        && (fullscreen || customView != null)) {
      visibleButtons.add(fullscreenExitView);
    }

    // Example at 1 px per dp, width 480, no cutout: the controls take 48, 110, 174 and 48 dp at x
    // = 8, 64, 182 and 364. The 156 dp exit button would end at 576, past 472, so it wraps to x =
    // 8, 56 dp lower.
    int currentLeft = startLeft + cutoutRect.left;
    int currentTop = startTop + cutoutRect.top;
    int safeWidth = Math.max(0, getWidth() - margin * 2
        - cutoutRect.left - cutoutRect.right);

    for (View buttonView : (ArrayList<View>) visibleButtons) {
      if (buttonView == qualityButton) {
        reservedWidth = ThemeUtils.dpToPx(context, 110f);
      } else if (buttonView == audioButton) {
        reservedWidth = ThemeUtils.dpToPx(context, 130f);
      } else if (buttonView == subtitlesButton) {
        reservedWidth = ThemeUtils.dpToPx(context, 174f);
      } else if (buttonView == seekRow) {
        reservedWidth = ThemeUtils.dpToPx(context, 200f);
      } else if (buttonView == fullscreenExitView) {
        reservedWidth = ThemeUtils.dpToPx(context, 156f);
      } else {
        reservedWidth = ThemeUtils.dpToPx(context, 48f);
      }
      // A control never gets more than the safe width between cutout insets.
      reservedWidth = Math.min(safeWidth, reservedWidth);
      // Wrap to a new row when the next control would cross the right edge.
      if (currentLeft > startLeft + cutoutRect.left
          && currentLeft + reservedWidth > getWidth() - margin - cutoutRect.right) {
        currentLeft = startLeft + cutoutRect.left;
        currentTop += ThemeUtils.dpToPx(context, 56f);
      }
      placeView(buttonView, currentLeft, currentTop, reservedWidth,
          ThemeUtils.dpToPx(context, 48f));
      currentLeft += reservedWidth + margin;
    }

  }

  /**
   * Runs once per pane; retryPlayback sets the same flag. The action runs only after pending
   * progress is flushed.
   */
  public final void scheduleReload() {
    if (closeScheduled) {
      return;
    }

    closeScheduled = true;
    PlayerTask deferredAction = new PlayerTask(this, 4);

    progressTracker.flushThenRun(deferredAction);
  }

  /**
   * nonFull is true when fullscreen is entered, since setTvFullscreen passes its enter value.
   * Leaving fullscreen resets gestures. TV returns after that.
   */
  public final void applyOrientation(boolean nonFull) {
    MainActivity activity = this.activity;
    if (!nonFull && gestureHandler != null) {
      gestureHandler.resetGesture();
    }
    if (TvUtils.isTvDevice(activity)) {
      return;
    }
    handler.removeCallbacks(hideControlsTask);
    if (exitFullscreenButton != null) {
      exitFullscreenButton.setVisibility(nonFull ? View.VISIBLE
          : View.GONE);
      exitFullscreenButton.bringToFront();
    }
    if (nonFull) {
      showControls();
    }
    // Fullscreen locks to either landscape direction. Leaving it hands orientation back to the
    // system.
    activity.setRequestedOrientation(
        nonFull ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    if (nonFull) {
      activity.getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      return;
    }
    activity.getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    activity.getWindow().getDecorView()
        .requestApplyInsets();
  }

  /** The page reports whether it is playing: the screen is kept awake only while it plays. */
  public final void setPauseEnabled(boolean enabled) {
    setKeepAwake(enabled);
  }

  /**
   * A playback-entry source failed with reason, e.g. "media_error". On a proxy route it first goes
   * on to the next catalogue route (engine.tryRecover), e.g. proxy-1 down -> proxy-2.
   */
  public final void failLocalSource(String reason) {
    Bundle bundle = new Bundle();
    bundle.putString("reason", reason);
    analytics.onError("vod_local_source_failed", bundle);
    if (engine.routeState.isProxied() && engine.tryRecover(reason, false)) {
      return;
    }
    // Without a route switch, a pending load goes through failPendingLoad and a playing source
    // through retryPlayback.
    if (loading) {
      failPendingLoad();
    } else {
      retryPlayback();
    }
  }

  /** Shows or hides the overlay controls after interfaceFocused changed. */
  public final void updateInterface() {
    if (interfaceFocused) {
      showControls();
    } else {
      handler.removeCallbacks(hideControlsTask);
      handler.postDelayed(hideControlsTask, 3000L);
    }
  }
}
