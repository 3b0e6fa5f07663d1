package tv.fenreren.android.livetv;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Rational;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import app.callback.MediaHelper;
import app.dispatch.DispatchRunnable;
import app.dispatch.NamedThreadFactory;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;
import tv.fenreren.android.R;
import tv.fenreren.android.ui.ThemeUtils;
import android.content.Context;
import android.content.DialogInterface;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import org.json.JSONArray;
import telemetry.PlaybackTracker;
import tv.fenreren.android.ui.PosterLoader;

/**
 * The live-TV screen: catalogue load (M3U/Xtream, cache, fallback), guide and country browser,
 * favourites, three playback engines (Media3 {@link #getVideo}, platform decoder
 * {@link #getPlatformVideo}, LibVLC {@link #getCompatibilityVideo}), provider leases and heartbeats,
 * watchdogs and recovery, DVR hand-off. Its helpers (listeners, tasks, monitors) reach its state
 * through the static bridges below, which take the activity as their first argument, e.g.
 * {@code LiveTvActivity.isBuffering(a)}.
 * Intent extras: {@code schedule_recording} (boolean) and, from the sports screen,
 * {@code sports_event_title}, {@code sports_event_sport}, {@code sports_channel_key},
 * {@code sports_channel_reference} (boolean), {@code sports_channel_name},
 * {@code sports_channel_group}.
 */
public final class LiveTvActivity extends Activity {
    public static final String NOT_YET = "not yet: Live TV: LiveTvActivity, channel import, guide, playback with a lease";

    public static final String EXTRA_SCHEDULE_RECORDING = "schedule_recording";
    public static final String EXTRA_SPORTS_EVENT_TITLE = "sports_event_title";
    public static final String EXTRA_SPORTS_EVENT_SPORT = "sports_event_sport";
    public static final String EXTRA_SPORTS_CHANNEL_KEY = "sports_channel_key";
    public static final String EXTRA_SPORTS_CHANNEL_REFERENCE = "sports_channel_reference";
    public static final String EXTRA_SPORTS_CHANNEL_NAME = "sports_channel_name";
    public static final String EXTRA_SPORTS_CHANNEL_GROUP = "sports_channel_group";

    /** Channel logos for the guide rows; one loader for the screen. */
    public static PosterLoader posters;

    public String selectedKey;
    public Channel selectedChannel;
    /**
     * This is an insertion-ordered set: favourites keep the order they were added in, and equality
     * on all five values keeps out duplicates.
     */
    public Collection<Channel> channelFavorites = new LinkedHashSet<>();
    /**
     * Maps a channel key to the lease source under which startStream rewrote that channel to .ts.
     */
    public Map<String, String> platformTsChannels = new HashMap<>();
    public List<ChannelEntry> rows = new ArrayList<>();
    public Object guide;
    public View search;
    public Runnable filterTask;
    public boolean stretchVideo;
    public boolean fullscreen;
    public Player video;
    public Player platformVideo;
    public LiveVlcPlayer compatibilityVideo;
    public Handler main = new Handler(Looper.getMainLooper());
    public PlayerView playerView;
    public View spinner;
    public View channelCurtain;
    public FrameGrabber recoveryFrame;
    public MediaSession mediaSession;
    public PlaybackTracker analytics;
    public PlaybackLease lease;
    public LiveTvClient streamSession;
    public Object recoveryTask;
    public PlaybackClock recoveryBudget;
    public Runnable firstFrameTimeout;
    public Runnable playbackQualitySample;
    public SwipeDetector platformFrameHealth;
    public ia.c_2 audioStartupWatchdog;
    public PlaybackTimes bufferWatchdog = new PlaybackTimes();
    public BlackScreenDetector pictureMonitor;
    public Set<String> audioExpectedChannels = new HashSet<>();
    public String pendingMediaId;
    public Bundle failureDetails = new Bundle();
    public boolean active;
    public boolean stopped;
    public boolean wantsPlayback;
    public boolean leaseValid;
    public boolean buffering;
    public boolean usingNativeTs;
    public boolean switchingEngine;
    public boolean startupProxyAttempted;
    public boolean audioExpected;
    public boolean firstFrameCheckDone;
    public boolean frameLossReported;
    public boolean decoderPreferenceSaved;
    public boolean statusPending;
    public boolean channelPlayed;
    public boolean renderedVideo;
    public boolean progressiveLive;
    public boolean hasPlayedContent;
    public boolean heartbeatPending;
    public long nextHeartbeat;
    public long nextStatus;
    public long recoveryHealthySince;
    public long lastVideoFrameAt;
    public long audioPresentAt;
    public long firstFrameDeadline;
    public long lastPosition;
    public long lastProgressAt;
    public long platformFormatAt;
    public long lastAudioFrameAt;
    public long healthySince;
    public long lastBufferDurationMs;
    public int lastAudioBuffers;
    public long bufferingSince;
    public String platformDecoderName;
    public boolean playbackProgressObserved;

    public LiveTvApiClient api;
    public CatalogCache catalog;
    public RecoveryReporter recoveryReporter;
    public LiveTvPrefs prefs;
    /**
     * There is a single thread, so lease calls, catalogue loads and heartbeats run one at a time
     * in the order they were posted.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory(13));
    public LiveTvBrowser browser;
    public LiveTvListAdapter adapter;
    public ListView channelList;
    public EditText searchBox;
    public TextView statusLabel;
    public ProgressBar progress;
    /** Bumped by each channel start: lease replies and player events of an older start are dropped. */
    public int generation;
    /**
     * Bumped by each search and each category open. renderBrowserResults drops results that carry
     * an older number.
     */
    public int searchGeneration;
    public List<Channel> channels = new ArrayList<>();
    public ChannelIndex index;
    public PlaylistCancelTracker loadTracker;
    /**
     * Stays 0 until a catalogue has loaded. After that it holds the elapsedRealtime of the load,
     * which runRefreshCatalog measures against six hours.
     */
    public long catalogLoadedAt;
    /**
     * An empty code means no country is open. showGuide falls back to it when the saved country
     * has no groups.
     */
    public String country = "";
    /**
     * "*" means the whole country rather than a single group.
     */
    public String category = "*";
    /** A channel to select once the catalogue is loaded (the last one watched, or one from the sports screen). */
    public Channel pendingChannel;
    public String streamUrl;
    public boolean originalTransport;
    public int recoveryAttempts;
    public final Set<String> authorizationRefreshes = new HashSet<>();

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
        // A channel paused by onStop starts again on return, but only while not fullscreen and
        // only with a lease still held.
        if (selectedChannel != null && !wantsPlayback && !fullscreen && lease != null) playChannel(this, selectedChannel, "resume");
    }

    @Override
    protected void onStop() {
        stopped = true;
        // Pausing marks the lease idle rather than keeping it playing while the screen is in the
        // background.
        if (wantsPlayback) pausePlaybackForReason(this, "background");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so that posted and worker callbacks which check active drop their work.
        active = false;
        wantsPlayback = false;
        // This removes every pending main-thread task, including watchdog ticks, recovery retries
        // and the buffering timeout.
        main.removeCallbacksAndMessages(null);
        if (loadTracker != null) loadTracker.cancel();
        if (video != null) video.release();
        // platformVideo is the same object as video until the LibVLC switch, so it is released
        // only when it differs.
        if (platformVideo != null && platformVideo != video) platformVideo.release();
        if (mediaSession != null) mediaSession.release();
        PlaybackLease held = lease;
        // The lease is taken out of the field before the worker call, so no later heartbeat uses
        // it.
        lease = null;
        if (held != null) worker.execute(() -> {
            try {
                api.releaseLease(held);
            } catch (Exception ignored) {
                // The lease ends by itself at expiry.
            }
        });
        // shutdown still runs the release already queued and accepts no work after it.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        handleBack(this);
    }

    /** Remote keys are watched for focus that does not move and OK presses without a click, as on the main screen. */
    public final telemetry.NavigationTracker navigationTracker = new telemetry.NavigationTracker();

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The tracker only observes the event, which still goes through normal dispatch.
        navigationTracker.onKeyEvent(this, event);
        return super.dispatchKeyEvent(event);
    }

    /** Asks the Live TV API for a lease (on the worker); its playlist is the catalogue's source. */
    public static PlaybackLease acquire(LiveTvActivity a) throws IOException, JSONException {
        // This blocks on the network, so it is only called from the worker thread.
        long started = SystemClock.elapsedRealtime();
        return new PlaybackLease(a.api.postLeaseRequest("/acquire", new JSONObject().put("takeover", true), null), started);
    }

    /**
     * Selects a channel and starts it: with the current lease while it is valid, else a new one
     * (LiveTvTask mode 1 on the worker, then handleLease opens the stream).
     */
    public static void playChannel(LiveTvActivity a, Channel channel, String reason) {
        // The recovery count resets only for a different channel, so repeated recoveries of the
        // same channel still reach the limit of three.
        if (!channel.equals(a.selectedChannel)) a.recoveryAttempts = 0;
        a.selectedChannel = channel;
        a.selectedKey = channel.key;
        // apply() writes the last channel in the background. It goes to live_tv_browser under
        // channel_key, channel_name and channel_group.
        a.getSharedPreferences("live_tv_browser", 0).edit().putString("channel_key", channel.key)
                .putString("channel_name", channel.name).putString("channel_group", channel.group).apply();
        a.browser.channelTitle.setText(channel.name);
        // The generation is taken before the lease call, so the reply can be matched to this
        // start.
        int generation = ++a.generation;
        // wantsPlayback stays false until startStream, so recovery and the watchdog's checks
        // ignore the gap before the stream opens.
        a.wantsPlayback = false;
        a.channelPlayed = false;
        a.renderedVideo = false;
        a.lastVideoFrameAt = 0L;
        a.originalTransport = false;
        // The old stream stops at once. The new one opens only once a lease is in hand.
        a.video.stop();
        a.spinner.setVisibility(View.VISIBLE);
        a.launchTimer = new LaunchTimer();
        setStatus(a, a.getString(R.string.live_tv_starting, channel.name));
        app.util.TvUtils.clearVerifiedFlagsOnce(a, channel.key);
        PlaybackLease current = a.lease;
        // A lease that has not reached its expiry is reused without a network call.
        if (current != null && SystemClock.elapsedRealtime() < current.expiresAtMillis) {
            handleLease(a, generation, current, false);
            return;
        }
        a.worker.execute(() -> {
            try {
                PlaybackLease fresh = acquire(a);
                // The new lease goes back to the main thread tagged with this start's generation,
                // and a newer start drops it.
                a.main.post(new LiveTvTask(a, false, generation, fresh));
            } catch (Exception error) {
                // Failures also return to the main thread, where onLeaseFailure compares the
                // generation.
                a.main.post(() -> onLeaseFailure(a, generation, error));
            }
        });
    }

    public LaunchTimer launchTimer;

    /** Opens the selected channel's stream under the lease; an Xtream .m3u8 is played as .ts. */
    public static void startStream(LiveTvActivity a, int generation, PlaybackLease lease) {
        Channel channel = a.selectedChannel;
        String url = channel.url;
        // Only Xtream playlists have their URLs rewritten. Other playlists play the channel URL as
        // given.
        if (XtreamUtils.isXtreamUrl(lease.playlistUrl)) {
            url = MediaHelper.rewriteLiveUrl(url, lease.baseUrl);
            // The channel plays as .ts on the platform's TS path under this source.
            if (!url.equals(channel.url)) a.platformTsChannels.put(channel.key, lease.source);
        }
        // This is set before the stream opens, so the player events of this start are acted on.
        a.wantsPlayback = true;
        long now = SystemClock.elapsedRealtime();
        a.lastProgressAt = now;
        a.firePlaybackEvent(a, "channel_start", channel.key, generation);
        openStream(a, url);
        // The timeout of an earlier start is removed first, so only one 20 s check is ever
        // pending.
        a.main.removeCallbacks(a.bufferingTimeout);
        a.main.postDelayed(a.bufferingTimeout, 20_000L);
        if (a.launchTimer != null) a.launchTimer.report(channel.name);
    }

    /**
     * Plays the stream; on Media3 through a stream session of its own (LiveTvClient, direct
     * and else through a proxy of the catalogue, a failed read reopened at its offset), the
     * screen's once posted (DispatchRunnable 24). The session is no live one: Media3 seeks a TS
     * file of known length for its duration (an endless stream has none). A stream that is no HLS
     * playlist, e.g. ".../101.ts", is progressive live: its load errors are not retried.
     */
    public static void openStream(LiveTvActivity a, String url) {
        a.streamUrl = url;
        // The media id ties player events to this start, e.g. key "xtream:104" at generation 7
        // gives "xtream:104#7".
        a.pendingMediaId = a.selectedKey + "#" + a.generation;
        MediaItem item = new MediaItem.Builder().setUri(url).setMediaId(a.pendingMediaId).build();
        String path = Uri.parse(url).getPath();
        // A URI without a path counts as progressive too. The extension check ignores case, so
        // ".M3U8" is HLS.
        a.progressiveLive = path == null || !path.toLowerCase(Locale.ROOT).endsWith(".m3u8");
        // video and platformVideo are the same player only on Media3. After the LibVLC switch the
        // item is set directly.
        if (a.video == a.platformVideo) {
            // Each open gets a new session, and handleClientReady closes it when another stream
            // was opened before its post ran.
            LiveTvClient client = new LiveTvClient(HttpClients.pollClient, false, null, null);
            ((ExoPlayer) a.video).setMediaSource(new DefaultMediaSourceFactory(client)
                    .setLoadErrorHandlingPolicy(new LiveTvRetryPolicy(new RetryPolicyHost(client, a))).createMediaSource(item));
            a.main.post(new DispatchRunnable(a, client, url, 24));
        } else {
            a.video.setMediaItem(item);
        }
        a.video.prepare();
        a.video.setPlayWhenReady(true);
    }

    /**
     * A lease call failed: an ended lease (404/409/410) is dropped, so the watchdog recovers with a
     * new one; a refused acquire (409, no stream free) stops the start; other failures retry.
     */
    public static void onLeaseFailure(LiveTvActivity a, int generation, Exception error) {
        // Cleared even for a stale generation, so a failed heartbeat does not block the heartbeats
        // that follow.
        a.heartbeatPending = false;
        if (!a.active || generation != a.generation) return;
        // Errors that are not IOExceptions, such as JSON errors, carry no status and report 0.
        int status = error instanceof IOException ? HttpErrors.statusCodeOf((IOException) error) : 0;
        a.firePlaybackEvent(a, "lease_error", String.valueOf(error.getMessage()), status);
        if (!a.wantsPlayback) {
            a.spinner.setVisibility(View.GONE);
            setStatus(a, a.getString(R.string.live_tv_lease_failed, String.valueOf(error.getMessage())));
        } else if (status == 404 || status == 409 || status == 410) {
            a.leaseValid = false;
            a.lease = null;
        }
    }

    public static void setStatus(LiveTvActivity a, String text) {
        a.statusLabel.setText(text);
    }

    /** Favourites are kept as a JSON array of [name, group, key, url, logo] in live_tv_favorites_v1. */
    public static void loadFavorites(LiveTvActivity a) {
        a.channelFavorites.clear();
        // A damaged entry ends the reading: the favourites read before it stay and the rest are
        // left out.
        try {
            JSONArray list = new JSONArray(a.getSharedPreferences("live_tv_favorites_v1", 0).getString("channels", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONArray c = list.getJSONArray(i);
                a.channelFavorites.add(new Channel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
            }
        } catch (JSONException ignored) {
            // A damaged list starts empty.
        }
    }

    public static void saveFavorites(LiveTvActivity a) {
        JSONArray list = new JSONArray();
        // The fields are written in the order loadFavorites reads them back: name, group, key,
        // url, logo.
        for (Channel c : a.channelFavorites) list.put(new JSONArray().put(c.name).put(c.group).put(c.key).put(c.url).put(c.logo));
        a.getSharedPreferences("live_tv_favorites_v1", 0).edit().putString("channels", list.toString()).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new LiveTvPrefs(this);
        stretchVideo = prefs.stretchVideo;
        country = prefs.defaultCountry;
        api = new LiveTvApiClient(this);
        catalog = new CatalogCache(this);
        recoveryReporter = new RecoveryReporter(this, api);
        // The loader is built once per process from the application context, so the static field
        // does not hold on to a finished screen.
        if (posters == null) posters = new PosterLoader(getApplicationContext());
        analytics = new PlaybackTracker("live_tv");
        // LibVLC's font cache is built once in the background (fenreren-live-warmup), before a channel needs LibVLC.
        XtreamUtils.getInstance(this);
        recoveryBudget = new PlaybackClock();
        platformFrameHealth = new SwipeDetector();
        audioStartupWatchdog = new ia.c_2();
        pictureMonitor = new BlackScreenDetector(main);
        loadFavorites(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout content = new FrameLayout(this);
        playerView = new PlayerView(this);
        playerView.setUseController(false);
        content.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        // The black curtain hides the old picture between channels until invokeRenderReady removes
        // it.
        channelCurtain = new View(this);
        channelCurtain.setBackgroundColor(Color.BLACK);
        channelCurtain.setVisibility(View.GONE);
        content.addView(channelCurtain, new FrameLayout.LayoutParams(-1, -1));
        ImageView still = new ImageView(this);
        still.setVisibility(View.GONE);
        content.addView(still, new FrameLayout.LayoutParams(-1, -1));
        recoveryFrame = new FrameGrabber(still, main);
        // LiveTvActionTask 12 and 13 are the overlay's previous and next buttons
        // (playAdjacentChannel).
        channelOverlay = new ChannelOverlay(this, content, new LiveTvActionTask(this, 12), new LiveTvActionTask(this, 13));
        spinner = new ProgressBar(this);
        spinner.setVisibility(View.GONE);
        content.addView(spinner, new FrameLayout.LayoutParams(toDp(this, 48), toDp(this, 48), Gravity.CENTER));
        channelList = new ListView(this);
        channelList.setId(View.generateViewId());
        // On the TV the list holds the focus, and a row's click (select on it) is the OK press's activation.
        channelList.setTag(R.id.remote_activation, new telemetry.ActivationToken());
        adapter = new LiveTvListAdapter(this);
        channelList.setAdapter(adapter);
        searchBox = new EditText(this);
        searchBox.setId(View.generateViewId());
        searchBox.setSingleLine(true);
        searchBox.addTextChangedListener(new InputTextWatcher(2, this));
        search = searchBox;
        // The filter task is built once and reused for every change to the search box.
        filterTask = new LiveTvTask3(2, this, null);
        statusLabel = new TextView(this);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        Button refresh = new Button(this);
        refresh.setText(R.string.l10n_refresh);
        refresh.setOnClickListener(new RunnableClickListener(new LiveTvActionTask(this, 8), 0));
        // The browser needs the list, search box and status views, so it is built only after they
        // exist.
        browser = new LiveTvBrowser(this, root, content, channelList, searchBox, statusLabel, progress, refresh, new RecordingStore((Object) this));
        guide = browser;
        setContentView(root);
        ExoPlayer player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new OkHttpDataSource.Factory(HttpClients.pollClient)))
                .build();
        player.addListener(new PlayerEventListener(this));
        playerView.setPlayer(player);
        channelOverlay.attachPlayerView(playerView);
        // Both fields start as the same Media3 player, and openStream tells the two paths apart by
        // this identity.
        video = platformVideo = player;
        usingNativeTs = true;
        // This applies the saved fit or stretch mode and writes it back. The browser already
        // exists here, so the fit button gets its label.
        updateVideoMode(this, stretchVideo);
        // Set only after the views and the player exist, since the posted tasks check it.
        active = true;
        main.post(new PlaybackMonitor(this, 1));
        main.post(new LiveTvActionTask(this, 6));
        Intent intent = getIntent();
        // A channel from the sports screen wins over the last channel watched.
        if (intent.hasExtra(EXTRA_SPORTS_CHANNEL_NAME)) {
            // A channel picked on the sports screen is looked up by key, then by name and group.
            pendingChannel = new Channel(intent.getStringExtra(EXTRA_SPORTS_CHANNEL_NAME),
                    String.valueOf(intent.getStringExtra(EXTRA_SPORTS_CHANNEL_GROUP)),
                    String.valueOf(intent.getStringExtra(EXTRA_SPORTS_CHANNEL_KEY)), "", "");
        } else if (prefs.channelKey != null) {
            pendingChannel = new Channel(prefs.channelName, prefs.channelGroup, prefs.channelKey, "", "");
        }
        runInitialSetup(this);
    }

    /** Enters picture-in-picture with the live picture's aspect ratio. */
    public final void enterLivePictureInPicture() {
        // Picture-in-picture parameters need API 26, and a channel must be selected.
        if (Build.VERSION.SDK_INT >= 26 && selectedChannel != null) {
            VideoSize size = video.getVideoSize();
            // An unknown size (0 before the first frame) falls back to 16:9. Otherwise the ratio
            // is the picture's own, e.g. 1920 by 1080.
            Rational ratio = size.width > 0 && size.height > 0 ? new Rational(size.width, size.height) : new Rational(16, 9);
            enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(ratio).build());
        }
    }

    /** Channel logos for the guide rows. */
    public static PosterLoader getPosters() {
        return posters;
    }

    /** Density pixels to pixels, e.g. 102 dp at density 2 is 204 px. */
    public static int toDp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getSelectedKey(LiveTvActivity a) {
        return a.selectedKey;
    }

    public static Channel getSelectedChannel(LiveTvActivity a) {
        return a.selectedChannel;
    }

    public static Collection<Channel> getChannelFavorites(LiveTvActivity a) {
        return a.channelFavorites;
    }

    public static Map<String, String> getPlatformTsChannels(LiveTvActivity a) {
        return a.platformTsChannels;
    }

    public static List<ChannelEntry> getRows(LiveTvActivity a) {
        return a.rows;
    }

    public static Object getGuide(LiveTvActivity a) {
        return a.guide;
    }

    public static View getSearch(LiveTvActivity a) {
        return a.search;
    }

    public static Runnable getFilterTask(LiveTvActivity a) {
        return a.filterTask;
    }

    public static boolean isStretchVideo(LiveTvActivity a) {
        return a.stretchVideo;
    }

    public static boolean isFullscreen(LiveTvActivity a) {
        return a.fullscreen;
    }

    public static Player getVideo(LiveTvActivity a) {
        return a.video;
    }

    public static Player getPlatformVideo(LiveTvActivity a) {
        return a.platformVideo;
    }

    public static LiveVlcPlayer getCompatibilityVideo(LiveTvActivity a) {
        return a.compatibilityVideo;
    }

    public static Handler getMain(LiveTvActivity a) {
        return a.main;
    }

    public static PlayerView getPlayerView(LiveTvActivity a) {
        return a.playerView;
    }

    public static View getSpinner(LiveTvActivity a) {
        return a.spinner;
    }

    public static View getChannelCurtain(LiveTvActivity a) {
        return a.channelCurtain;
    }

    public static FrameGrabber getRecoveryFrame(LiveTvActivity a) {
        return a.recoveryFrame;
    }

    public static MediaSession getMediaSession(LiveTvActivity a) {
        return a.mediaSession;
    }

    public static PlaybackTracker getAnalytics(LiveTvActivity a) {
        return a.analytics;
    }

    public static PlaybackLease getLease(LiveTvActivity a) {
        return a.lease;
    }

    public static LiveTvClient getStreamSession(LiveTvActivity a) {
        return a.streamSession;
    }

    public static Object getRecoveryTask(LiveTvActivity a) {
        return a.recoveryTask;
    }

    public static PlaybackClock getRecoveryBudget(LiveTvActivity a) {
        return a.recoveryBudget;
    }

    public static Runnable getFirstFrameTimeout(LiveTvActivity a) {
        return a.firstFrameTimeout;
    }

    public static Runnable getPlaybackQualitySample(LiveTvActivity a) {
        return a.playbackQualitySample;
    }

    public static SwipeDetector getPlatformFrameHealth(LiveTvActivity a) {
        return a.platformFrameHealth;
    }

    public static ia.c_2 getAudioStartupWatchdog(LiveTvActivity a) {
        return a.audioStartupWatchdog;
    }

    public static PlaybackTimes getBufferWatchdog(LiveTvActivity a) {
        return a.bufferWatchdog;
    }

    public static BlackScreenDetector getPictureMonitor(LiveTvActivity a) {
        return a.pictureMonitor;
    }

    public static Set<String> getAudioExpectedChannels(LiveTvActivity a) {
        return a.audioExpectedChannels;
    }

    public static String getPendingMediaId(LiveTvActivity a) {
        return a.pendingMediaId;
    }

    public static Bundle getFailureDetails(LiveTvActivity a) {
        return a.failureDetails;
    }

    public static boolean isActive(LiveTvActivity a) {
        return a.active;
    }

    public static boolean isStopped(LiveTvActivity a) {
        return a.stopped;
    }

    public static boolean isWantsPlayback(LiveTvActivity a) {
        return a.wantsPlayback;
    }

    public static boolean isLeaseValid(LiveTvActivity a) {
        return a.leaseValid;
    }

    public static boolean isBuffering(LiveTvActivity a) {
        return a.buffering;
    }

    public static boolean isUsingNativeTs(LiveTvActivity a) {
        return a.usingNativeTs;
    }

    public static boolean isSwitchingEngine(LiveTvActivity a) {
        return a.switchingEngine;
    }

    public static boolean isStartupProxyAttempted(LiveTvActivity a) {
        return a.startupProxyAttempted;
    }

    public static boolean isAudioExpected(LiveTvActivity a) {
        return a.audioExpected;
    }

    public static boolean isFirstFrameCheckDone(LiveTvActivity a) {
        return a.firstFrameCheckDone;
    }

    public static boolean isFrameLossReported(LiveTvActivity a) {
        return a.frameLossReported;
    }

    public static boolean isDecoderPreferenceSaved(LiveTvActivity a) {
        return a.decoderPreferenceSaved;
    }

    public static boolean isStatusPending(LiveTvActivity a) {
        return a.statusPending;
    }

    public static boolean hasChannelPlayed(LiveTvActivity a) {
        return a.channelPlayed;
    }

    public static boolean getRenderedVideo(LiveTvActivity a) {
        return a.renderedVideo;
    }

    public static boolean getProgressiveLive(LiveTvActivity a) {
        return a.progressiveLive;
    }

    public static boolean getHasPlayedContent(LiveTvActivity a) {
        return a.hasPlayedContent;
    }

    public static boolean getHeartbeatPending(LiveTvActivity a) {
        return a.heartbeatPending;
    }

    public static long getNextHeartbeat(LiveTvActivity a) {
        return a.nextHeartbeat;
    }

    public static long getNextStatus(LiveTvActivity a) {
        return a.nextStatus;
    }

    public static long getRecoveryHealthySince(LiveTvActivity a) {
        return a.recoveryHealthySince;
    }

    public static long getLastVideoFrameAt(LiveTvActivity a) {
        return a.lastVideoFrameAt;
    }

    public static long getAudioPresentAt(LiveTvActivity a) {
        return a.audioPresentAt;
    }

    public static long getFirstFrameDeadline(LiveTvActivity a) {
        return a.firstFrameDeadline;
    }

    public static long getLastPosition(LiveTvActivity a) {
        return a.lastPosition;
    }

    public static long getLastProgressAt(LiveTvActivity a) {
        return a.lastProgressAt;
    }

    public static long getPlatformFormatAt(LiveTvActivity a) {
        return a.platformFormatAt;
    }

    public static long getLastAudioFrameAt(LiveTvActivity a) {
        return a.lastAudioFrameAt;
    }

    public static long getHealthySince(LiveTvActivity a) {
        return a.healthySince;
    }

    public static long getLastBufferDurationMs(LiveTvActivity a) {
        return a.lastBufferDurationMs;
    }

    public static int getLastAudioBuffers(LiveTvActivity a) {
        return a.lastAudioBuffers;
    }

    public static long getBufferingSinceElapsed(LiveTvActivity a) {
        return a.bufferingSince;
    }

    public static void setFailureDetails(LiveTvActivity a, Bundle value) {
        a.failureDetails = value;
    }

    public static void setFirstFrameDeadline(LiveTvActivity a, long value) {
        a.firstFrameDeadline = value;
    }

    public static void setLastPosition(LiveTvActivity a, long value) {
        a.lastPosition = value;
    }

    public static void setLastProgressAt(LiveTvActivity a, long value) {
        a.lastProgressAt = value;
    }

    public static void setPlatformFormatAt(LiveTvActivity a, long value) {
        a.platformFormatAt = value;
    }

    public static void setLastAudioFrameAt(LiveTvActivity a, long value) {
        a.lastAudioFrameAt = value;
    }

    public static void setHealthySince(LiveTvActivity a, long value) {
        a.healthySince = value;
    }

    public static void setLastBufferDurationMs(LiveTvActivity a, long value) {
        a.lastBufferDurationMs = value;
    }

    /**
     * The watchdog's count of the engine's video frames: a count that moved since the last tick
     * makes now the time of the last video frame, e.g. 250 then 275 pictures a second apart.
     */
    public static void noteVideoFrames(LiveTvActivity a, int frames, long now) {
        // An unchanged count leaves lastVideoFrameAt as it was, so isVideoSurfaceStalled sees the
        // time pass.
        if (frames == a.lastVideoFrames) return;
        a.lastVideoFrames = frames;
        a.lastVideoFrameAt = now;
    }

    public int lastVideoFrames;

    public static void setLastAudioBuffers(LiveTvActivity a, int value) {
        a.lastAudioBuffers = value;
    }

    public static void setBufferingSince(LiveTvActivity a, long value) {
        a.bufferingSince = value;
    }

    public static void setBuffering(LiveTvActivity a, boolean value) {
        a.buffering = value;
    }

    public static void setPlatformDecoderName(LiveTvActivity a, String value) {
        a.platformDecoderName = value;
    }

    public static void setRenderedVideo(LiveTvActivity a) {
        a.renderedVideo = true;
    }

    public static void setPlaybackProgressObserved(LiveTvActivity a) {
        a.playbackProgressObserved = true;
    }

    public static void markFrameLossReported(LiveTvActivity a) {
        a.frameLossReported = true;
    }

    /** Kotlin-style accessor names that LiveTvRetryPolicy calls; the same values as the plain getters. */
    public static boolean access$getProgressiveLive(LiveTvActivity a) {
        return a.progressiveLive;
    }

    public static boolean access$getRenderedVideo(LiveTvActivity a) {
        return a.renderedVideo;
    }

    public static boolean access$getHasPlayedContent(LiveTvActivity a) {
        return a.hasPlayedContent;
    }

    public static void selectChannelNow(LiveTvActivity a) {
        // The selected channel starts now unless it already plays (a start put off while the
        // screen was not shown).
        if (a.active && !a.stopped && a.selectedChannel != null && !a.wantsPlayback) playChannel(a, a.selectedChannel, "select");
    }

    public static void bridgeSelectEngine(LiveTvActivity a) {
        // The engine switch is over: the view shows the engine now playing, whose pause events
        // count again.
        a.switchingEngine = false;
        a.playerView.setPlayer(a.video);
    }

    public static void bridgeOnCreateRunnable(LiveTvActivity a) {
        runOnCreateDeferred(a);
    }

    public static void runOnCreateRetry(LiveTvActivity a) {
        // The catalogue is loaded again when none is loaded or loading.
        if (a.active && a.loadTracker == null && a.catalogLoadedAt == 0L) runInitialSetup(a);
    }

    public static void onCreateFinished(LiveTvActivity a) {
        // The guide takes the focus once the screen is laid out.
        if (a.active && !a.fullscreen) a.browser.restoreFocus();
    }

    public static void runOnCreateDeferred(LiveTvActivity a) {
        // Posted by onCreate: the remote's and the system's play / pause / stop reach the screen
        // through a media session (MediaSessionCallback); the watchdog publishes its state.
        if (!a.active || a.mediaSession != null) return;
        a.mediaSession = new MediaSession(a, "LiveTv");
        a.mediaSession.setCallback(new MediaSessionCallback(a));
        a.mediaSession.setActive(true);
    }

    public static void applyConfigurationChange(LiveTvActivity a) {
        // A new screen size or orientation: fit / stretch is applied to it again.
        updateVideoMode(a, a.stretchVideo);
    }

    public static void runInitialSetup(LiveTvActivity a) {
        // Starts (or restarts) the catalogue load: a lease names the playlist to load.
        if (a.loadTracker != null) a.loadTracker.cancel();
        startCatalogLoad(a, a.generation, "catalog", 1);
    }

    /** Shows the load under way and runs it on the worker (ChannelActionRunnable kind 1: first load, 0: retry). */
    static void startCatalogLoad(LiveTvActivity a, int generation, String reason, int kind) {
        // Each load gets a new tracker, and results carrying a different one are dropped.
        a.loadTracker = new PlaylistCancelTracker();
        a.progress.setVisibility(View.VISIBLE);
        setStatus(a, a.getString(R.string.live_tv_loading_channels));
        // The lease and the pending channel are captured now, and the worker uses these values
        // when it runs.
        a.worker.execute(new ChannelActionRunnable(a, generation, a.lease, a.pendingChannel, new LaunchTimer(), reason, SystemClock.elapsedRealtime(), kind));
    }

    /** LiveTvActionTask kind 9, posted 20 s after each stream start and dropped by the next. */
    public final Runnable bufferingTimeout = new LiveTvActionTask(this, 9);

    public static void onBufferingTimeout(LiveTvActivity a) {
        // Posted by startStream: a channel that has not played 20 s after its stream was opened
        // goes to recovery (the watchdog's stall checks start only once it played).
        if (a.active && a.wantsPlayback && !a.channelPlayed) recoverPlaybackFor(a, "buffering_timeout");
    }

    public static void handoffToDvrNow(LiveTvActivity a) {
        // The screen stops its own playback and hands its lease over: the DVR service takes the
        // provider's connection under it.
        Channel channel = a.selectedChannel;
        PlaybackLease held = a.lease;
        // wantsPlayback goes false before stop, so the stop's events do not start a recovery.
        a.wantsPlayback = false;
        a.video.stop();
        // Without a lease the heartbeat ticks stop. The lease now travels with the hand-off.
        a.lease = null;
        a.leaseValid = false;
        // Bumped so that lease replies still in flight for the old start are dropped.
        ++a.generation;
        a.worker.execute(new LiveTvStartTask(a, held, channel, new CountDownLatch(1), 0));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Posted rather than run now, so the focus is restored after the current focus change has
        // finished.
        if (hasFocus) main.post(new LiveTvActionTask(this, 11));
    }

    public static void onWindowFocusChangedDeferred(LiveTvActivity a) {
        // The window has the focus again (a dialog closed): the guide gets it back.
        if (a.active && a.hasWindowFocus() && !a.fullscreen) a.browser.restoreFocus();
    }

    public static void invokeRenderReady(LiveTvActivity a) {
        // The first picture is drawn: the curtain and the spinner go.
        a.channelCurtain.setVisibility(View.GONE);
        a.spinner.setVisibility(View.GONE);
    }

    public static void handleBack(LiveTvActivity a) {
        if (a.fullscreen) {
            forwardSetFullscreen(a, false);
        } else {
            a.finish();
        }
    }

    public static void access$idleIfOpen(int generation, LiveTvActivity a, PlaybackLease lease) {
        // A finishing screen sends no idle beat, because onDestroy releases the lease instead.
        if (a.isFinishing() || a.isDestroyed()) return;
        a.worker.execute(new LiveTvActionRunnable(a, generation, lease, 2));
    }

    public static void access$idleOnWorkerAt(int generation, LiveTvActivity a, PlaybackLease lease) {
        access$idleOnWorkerNow(generation, a, lease);
    }

    public static void access$idleOnWorkerNow(int generation, LiveTvActivity a, PlaybackLease lease) {
        // Worker: the screen went to the background; the lease is kept, marked idle.
        try {
            PlaybackLease idle = a.api.sendHeartbeat(lease, "idle", null, null, null, null);
            // The idle lease comes back as a renewal, so handleLease stores it without opening a
            // stream.
            a.main.post(new LiveTvTask(a, true, generation, idle));
        } catch (Exception error) {
            a.main.post(() -> onLeaseFailure(a, generation, error));
        }
    }

    public static void loadChannelsRetry(LiveTvActivity a, int generation, PlaybackLease lease, Channel channel, LaunchTimer timer, String reason, long startedAt) {
        // Worker: a retry after a failed load, under the screen's current lease (a new one when
        // that ended).
        loadChannelsNow(a, generation, a.lease, channel, timer, reason, startedAt);
    }

    public static void loadChannelsNow(LiveTvActivity a, int generation, PlaybackLease lease, Channel channel, LaunchTimer timer, String reason, long startedAt) {
        // On the worker: a lease that is still valid, or a new one, then the catalogue of its
        // playlist (from the cache when saved in the last five minutes).
        PlaylistCancelTracker tracker = a.loadTracker;
        String source = "";
        // This happens only before the first index exists, so a saved catalogue is shown while the
        // network load waits.
        if (a.index == null) restoreSavedCatalog(a, generation);
        try {
            PlaybackLease current = lease != null && SystemClock.elapsedRealtime() < lease.expiresAtMillis ? lease : acquire(a);
            a.lease = current;
            // source stays empty when acquire fails, so the error report then carries no playlist
            // URL.
            source = current.playlistUrl;
            timer.markStage("lease");
            // The category directory comes before the full catalogue, so the restored channel's
            // category can start early.
            if (XtreamUtils.isXtreamUrl(source)) loadDirectory(a, generation, source, tracker, startedAt);
            ChannelList2 list = a.catalog.loadCatalogIfFresh(source);
            // A missing or stale cached catalogue means the playlist is downloaded and stored
            // here, which can take long and is cancelled through the tracker.
            if (list == null) list = a.catalog.storeCatalog(source, tracker, new PlaylistTask(5, source, tracker), null);
            timer.markStage("catalog");
            a.main.post(new DispatchRunnable(a, tracker, list, 25));
        } catch (Exception error) {
            // The error goes to the main thread with the playlist URL, which is empty if no lease
            // was obtained.
            a.main.post(new DispatchRunnable(a, error, source, 26));
            a.main.post(new LiveTvActionRunnable2(a, generation, 1));
        }
    }

    /**
     * Worker, before the lease: the catalogue an earlier start saved (on the first start, once, the
     * old files/live-tv-catalog-v1.gz) is shown while the playlist loads, with the Xtream category
     * directory saved beside it (DispatchTask kind 5), so the channel to restore starts from its category.
     */
    static void restoreSavedCatalog(LiveTvActivity a, int generation) {
        List<Channel> saved = a.catalog.loadCatalog();
        // An empty saved catalogue posts nothing, and the screen waits for the network load.
        if (!saved.isEmpty()) a.main.post(new app.callbacks.DispatchTask(a, generation, new DirectoryCache(a).loadCachedDirectory(), new ChannelIndex(saved), 5));
    }

    /**
     * Worker: an Xtream playlist's category directory is fetched and saved to
     * no_backup/live-tv-directory-v1.json unless saved for that playlist before; a fetched one
     * restores the channel from its category (ActivityHolder kind 1). Without one the whole catalogue still loads.
     */
    static void loadDirectory(LiveTvActivity a, int generation, String source, PlaylistCancelTracker tracker, long startedAt) {
        DirectoryCache directories = new DirectoryCache(a);
        CategoryGroups saved = directories.loadCachedDirectory();
        // A directory already saved for the same playlist URL is not fetched again. A directory
        // saved for another playlist does not count.
        if (saved != null && saved.name.equals(source)) return;
        try {
            // a.index is read on the worker and may still be null on a first start.
            a.main.post(new app.proxy.ActivityHolder(a, generation, directories.fetchDirectory(source, tracker), a.index, startedAt));
        } catch (Exception ignored) {
            // The whole catalogue still loads.
        }
    }

    public static void bridgeLoadChannels(LiveTvActivity a, int generation, PlaybackLease lease, Channel channel, LaunchTimer timer, String reason, long startedAt) {
        loadChannelsNow(a, generation, lease, channel, timer, reason, startedAt);
    }

    public static void loadChannelsWith(LiveTvActivity a, int generation, CategoryGroups groups, ChannelIndex index, long startedAt) {
        // Main thread: the Xtream category directory of the playlist is known; the category of the
        // channel to restore is loaded first (on the worker), so that it starts before the whole
        // catalogue is in.
        if (!a.active || a.pendingChannel == null || a.loadTracker == null || groups == null) return;
        ChannelSection section = groups.findCategory(a.pendingChannel.group);
        // A group that matches no category gives an empty section and no early load.
        if (!section.groups.isEmpty()) a.worker.execute(new PlayerTask(a, generation, section, startedAt));
    }

    public static void invokeLoadFastSection(LiveTvActivity a, PlaylistCancelTracker tracker, ChannelSection section, int generation, long startedAt) {
        // Main thread: the channel to restore starts from its category while the catalogue loads.
        if (!a.active || tracker != a.loadTracker || a.pendingChannel == null) return;
        for (Channel channel : section) {
            // A key match or a name match is enough, and the first match in section order wins.
            if (channel.key.equals(a.pendingChannel.key) || channel.name.equals(a.pendingChannel.name)) {
                // Cleared before playing, so handleChannelList does not start the same channel a
                // second time.
                a.pendingChannel = null;
                playChannel(a, channel, "restore");
                return;
            }
        }
    }

    public static void loadFastSectionAt(LiveTvActivity a, int generation, ChannelSection section, long startedAt) {
        // Worker: the category's channels, from the catalogue when saved in the last six hours.
        PlaylistCancelTracker tracker = a.loadTracker;
        // With no load running, the catalogue has already arrived or failed, so the section is not
        // needed.
        if (tracker == null) return;
        try {
            section.items = (List<Channel>) DirectoryCache.fetchChannels(a.catalog, section, tracker, false);
            a.main.post(new app.proxy.ActivityHolder(a, tracker, section, generation, startedAt));
        } catch (Exception ignored) {
            // The whole catalogue still loads.
        }
    }

    public static void invokeRestoreCatalog(LiveTvActivity a, int generation, CategoryGroups groups, ChannelIndex index) {
        // Main thread: a saved catalogue's index is shown while the playlist loads, and the
        // category of the channel to restore is loaded first.
        if (!a.active || a.catalogLoadedAt > 0L) return;
        a.index = index;
        a.browser.updateGuide(index, a.country, a.category, 0, false, !a.country.isEmpty());
        loadChannelsWith(a, generation, groups, index, SystemClock.elapsedRealtime());
    }

    public static void invokeRestoreChannels(LiveTvActivity a, int generation, List<?> channels, ChannelIndex index) {
        // Main thread, after a failed load: the catalogue an earlier load saved is shown, e.g.
        // "4 saved channels"; a catalogue loaded meanwhile wins.
        if (!a.active || a.catalogLoadedAt > 0L || channels.isEmpty()) return;
        a.channels = (List<Channel>) channels;
        a.index = index;
        setStatus(a, a.getString(R.string.live_tv_channels_saved, channels.size()));
        showGuide(a);
    }

    public static void onLegacyCatalogRefreshed(LiveTvActivity a, PlaylistCancelTracker tracker) {
        // Main thread: a background refresh left nothing to read back; the guide shown stays.
        if (tracker != a.loadTracker) return;
        a.loadTracker = null;
        a.progress.setVisibility(View.GONE);
    }

    public static void refreshLegacyCatalog(LiveTvActivity a, PlaylistCancelTracker tracker) {
        // Worker: the catalogue just stored (or, once, the old files/live-tv-catalog-v1.gz) is read
        // back and shown.
        List<Channel> saved = a.catalog.loadCatalog();
        // A ChannelList2 goes through the normal list path. Any other result ends the refresh and
        // keeps the guide as shown.
        a.main.post(saved instanceof ChannelList2 ? new DispatchRunnable(a, tracker, saved, 25) : new LiveTvTask3(0, a, tracker));
    }

    public static void searchEntireGuideTask(LiveTvActivity a, PlaylistCancelTracker tracker) {
        // Typing in the search box looks through every channel of the catalogue ("search" holds
        // the lower-cased name and group), e.g. "news" finds "BBC News" in "UK | News".
        String query = a.searchBox.getText().toString().trim();
        // Bumped on every change, so results of an older query are ignored when they come back.
        int generation = ++a.searchGeneration;
        // With an empty query, or a list that cannot be queried because it is not a ChannelList2,
        // the current category is shown instead.
        if (query.isEmpty() || !(a.channels instanceof ChannelList2)) {
            openCategoryNow(a, a.category);
            return;
        }
        ChannelList2 all = (ChannelList2) a.channels;
        // Lower-cased in the root locale, so the match does not change with the device language.
        a.worker.execute(new LiveTvTask4(a, generation, all, query.toLowerCase(Locale.ROOT), true, 0));
    }

    public static void refreshCatalogInBackgroundTask(LiveTvActivity a, PlaylistCancelTracker tracker) {
        // Worker: the lease's playlist is stored again while the guide stays; the outcome goes to
        // the main thread.
        PlaybackLease lease = a.lease;
        boolean stored = false;
        try {
            if (lease != null) {
                a.catalog.storeCatalog(lease.playlistUrl, tracker, new PlaylistTask(5, lease.playlistUrl, tracker), null);
                stored = true;
            }
        } catch (Exception ignored) {
            // The guide keeps the catalogue it has.
        }
        // Posted after a failure as well, so the tracker is cleared and the next refresh is
        // planned.
        a.main.post(new LiveTvTask4(a, stored, tracker, lease, a.generation));
    }

    public static void onLegacyCatalogRetryResult(LiveTvActivity a, boolean success, PlaylistCancelTracker tracker, PlaybackLease lease, int generation) {
        // Main thread: a stored refresh is read back; a failed one is tried again six hours on.
        if (!a.active || tracker != a.loadTracker) return;
        if (success) {
            a.worker.execute(new LiveTvTask3(1, a, tracker));
        } else {
            a.loadTracker = null;
            // Setting the load time to now puts the next try six hours away (runRefreshCatalog).
            a.catalogLoadedAt = SystemClock.elapsedRealtime();
        }
    }

    public static void restoreCatalogFallback(LiveTvActivity a, int generation) {
        // Main thread, after a failed load: while no catalogue is loaded, the one an earlier load
        // saved for the playlist is shown (restoreCatalogAt on the worker); the load is tried again in 30 s.
        if (!a.active) return;
        // This runs only while no channels are shown, so a guide already on screen is not
        // replaced.
        if (a.channels.isEmpty()) a.worker.execute(new LiveTvActionRunnable2(a, generation, 6));
        // The retry is posted even when the fallback shows channels. retryCatalogAt drops it once
        // a load has succeeded.
        a.main.postDelayed(new LiveTvActionRunnable2(a, generation, 3), 30_000L);
    }

    public static void retryCatalogAt(LiveTvActivity a, int generation) {
        // Main thread: the retry, unless a load runs or one succeeded meanwhile.
        if (!a.active || a.loadTracker != null || a.catalogLoadedAt > 0L) return;
        startCatalogLoad(a, generation, "retry", 0);
    }

    public static void restoreCatalogAt(LiveTvActivity a, int generation) {
        // Worker: the catalogue an earlier load saved for the lease's playlist, with its index (a
        // playlist's catalogue is not shown for another, e.g. a refused account's).
        PlaybackLease lease = a.lease;
        if (lease == null) return;
        // The row is looked up by the SHA-256 hex of the playlist URL, never by the URL itself.
        // The cursor closes at the end of the block.
        try (android.database.Cursor same = a.catalog.db.rawQuery("SELECT 1 FROM catalog WHERE id=1 AND source=?",
                new String[] {CatalogCache.sha256Hex(lease.playlistUrl)})) {
            // With no catalogue saved for this playlist, nothing is shown.
            if (!same.moveToFirst()) return;
        }
        List<Channel> saved = a.catalog.loadCatalog();
        if (!saved.isEmpty()) a.main.post(new app.callbacks.DispatchTask(a, generation, saved, new ChannelIndex(saved), 6));
    }

    public static void resetSessionAt(LiveTvActivity a, int generation) {
        // The stream session of that start ends: the next start asks for a new lease and opens a
        // new session.
        if (generation != a.generation) return;
        a.lease = null;
        a.leaseValid = false;
        a.streamSession = null;
    }

    public static void scheduleRecoveryAt(LiveTvActivity a, int generation) {
        // Main thread: the recovery recoverPlaybackFor put off (1 s per attempt); a channel picked
        // meanwhile, or the screen gone to the background, drops it.
        if (generation != a.generation || !a.active || a.stopped || a.selectedChannel == null) return;
        playChannel(a, a.selectedChannel, "recovery");
    }

    public static void restartPlatformDecoderAt(LiveTvActivity a, int generation) {
        // The reopen after restartPlatformDecoder stopped the player, once its decoders are
        // released; dropped when another start came first.
        if (generation != a.generation || !a.wantsPlayback || a.streamUrl == null) return;
        openStream(a, a.streamUrl);
    }

    public static void fallbackOriginalTransportAt(LiveTvActivity a, int generation) {
        // The channel's own address, tried from the main loop; dropped when another start came first.
        if (generation == a.generation && a.wantsPlayback) fallbackOriginalTransportFor(a, "original_transport");
    }

    public static void runRefreshCatalog(LiveTvActivity a) {
        // Once a loaded catalogue is six hours old its playlist is stored again while the guide
        // stays (LiveTvTask3 kind 3), then read back and shown (the watchdog asks every second).
        if (a.catalogLoadedAt > 0L && a.loadTracker == null && SystemClock.elapsedRealtime() - a.catalogLoadedAt > 6 * 3_600_000L) {
            // The tracker marks the refresh as running, so the next tick does not start another.
            a.loadTracker = new PlaylistCancelTracker();
            a.worker.execute(new LiveTvTask3(3, a, a.loadTracker));
        }
    }

    public static void handleClientReady(LiveTvActivity a, LiveTvClient client, String url) {
        // Main thread: the stream session opened for the stream now playing becomes the screen's
        // (the watchdog reads its progress); one for a stream left meanwhile is closed.
        if (!a.active || !url.equals(a.streamUrl)) {
            client.close();
            return;
        }
        a.streamSession = client;
    }

    public static void handleChannelList(LiveTvActivity a, PlaylistCancelTracker tracker, ChannelList2 list) {
        // A load that was cancelled or replaced (a different tracker), or a closed screen, drops
        // its list.
        if (tracker != a.loadTracker || !a.active) return;
        a.loadTracker = null;
        a.channels = list;
        a.index = new ChannelIndex(list);
        a.catalogLoadedAt = SystemClock.elapsedRealtime();
        a.progress.setVisibility(View.GONE);
        setStatus(a, a.getString(R.string.live_tv_channels_loaded, list.size()));
        showGuide(a);
        // The guide's remote keys: rows of the channel list are picked with select.
        a.channelList.setOnKeyListener(new KeyEventDispatcher(a, 0));
        a.searchBox.setOnKeyListener(new KeyEventDispatcher(a, 1));
        // Visibility is fetched after the guide is shown, so the guide does not wait for that
        // request.
        a.worker.execute(() -> refreshChannelVisibility(a, list));
        Channel pending = a.pendingChannel;
        // Cleared before the lookup, so a channel that is not found is not looked for again.
        a.pendingChannel = null;
        if (pending != null) {
            Channel found = list.findChannel(pending.key, pending.name, pending.group);
            if (found != null) {
                // The channel's country opens first, so its row is in the guide when it starts
                // playing.
                a.country = ChannelIndex.resolveCountry(found.group);
                invokeOpenCountry(a, a.country);
                playChannel(a, found, "restore");
            }
        }
    }

    /** The guide of the screen's index: the country shown stays while it still has channels. */
    static void showGuide(LiveTvActivity a) {
        CountryGroup current = a.index.getCountry(a.country);
        // A saved country with no channel groups in this catalogue falls back to none.
        if (current == null || current.groups.isEmpty()) a.country = "";
        a.browser.updateGuide(a.index, a.country, a.category, 0, false, !a.country.isEmpty());
        if (!a.country.isEmpty()) openCategoryNow(a, a.category);
    }

    /**
     * Worker: channels and categories the API hides (channel visibility) leave the guide; an
     * unchanged list (304 for the saved ETag) changes nothing, nor does a failed request.
     */
    public static void refreshChannelVisibility(LiveTvActivity a, ChannelList2 list) {
        CatalogResult result;
        try {
            result = a.api.fetchChannelVisibility(null);
        } catch (Exception error) {
            return;
        }
        if (!result.changed) return;
        // The hidden sets are saved first. The copy taken after that is compared with the list by
        // size.
        a.catalog.replaceHidden(result.hiddenChannels, result.hiddenCategories);
        ChannelList2 visible = list.copy();
        // The same size means nothing hidden applies to this list, so the guide stays as it is.
        if (visible.size() == list.size()) return;
        a.main.post(() -> {
            // A list replaced meanwhile by a newer load is not overwritten with this older
            // filtered copy.
            if (!a.active || a.channels != list) return;
            a.channels = visible;
            a.index = new ChannelIndex(visible);
            setStatus(a, a.getString(R.string.live_tv_channels_loaded, visible.size()));
            if (!a.country.isEmpty()) openCategoryNow(a, a.category);
            else a.browser.updateGuide(a.index, a.country, a.category, 0, false, false);
        });
    }

    public static void handlePlaylistRequest(LiveTvActivity a, String url, PlaylistCancelTracker tracker) {
        // Main thread: the current catalogue load asks the provider for its playlist, e.g.
        // "Loading channels…" while https://iptv.example/lists/world.m3u downloads.
        if (tracker != a.loadTracker || !a.active) return;
        a.progress.setVisibility(View.VISIBLE);
        setStatus(a, a.getString(R.string.live_tv_loading_channels));
    }

    public static void handleLoadError(LiveTvActivity a, String url, Exception error) {
        if (!a.active) return;
        // The tracker is cleared whichever load failed, so runOnCreateRetry and retryCatalogAt can
        // start a new one.
        a.loadTracker = null;
        a.progress.setVisibility(View.GONE);
        // e.g. "Channels could not be loaded: Provider account unavailable"
        setStatus(a, a.getString(R.string.live_tv_load_failed, String.valueOf(error.getMessage())));
        confirm(a, a.getString(R.string.live_tv_load_failed, String.valueOf(error.getMessage())), R.string.live_tv_retry, 1).show();
        // Errors that are not IOExceptions are wrapped, so their cause chain is still searched for
        // a status.
        a.firePlaybackEvent(a, "catalog_error", error.getClass().getSimpleName(), HttpErrors.statusCodeOf(error instanceof IOException ? (IOException) error : new IOException(error)));
    }

    public static void handleRelayError(LiveTvActivity a, CompatibilityRelay relay, Exception error) {
        // The compatibility relay lost its source: it is closed and the channel recovers.
        relay.close();
        a.main.post(() -> {
            if (!a.active) return;
            a.firePlaybackEvent(a, "relay_error", error.getClass().getSimpleName(), error instanceof IOException ? HttpErrors.statusCodeOf((IOException) error) : 0);
            recoverPlaybackFor(a, "relay_error");
        });
    }

    public static void openCategoryNow(LiveTvActivity a, String categoryId) {
        // "*" is the whole country, "~COUNTRY_FAVORITES" its favourites, "~PPV" the pay-per-view
        // channels of every country, anything else one group of the country.
        a.category = categoryId;
        // Bumped so that a search still in flight does not overwrite this category's rows.
        ++a.searchGeneration;
        CountryGroup country = a.index == null ? null : a.index.getCountry(a.country);
        List<?> channels;
        if ("~PPV".equals(categoryId)) {
            channels = a.index.ppvChannels;
        } else if ("~COUNTRY_FAVORITES".equals(categoryId)) {
            ArrayList<Channel> favorites = new ArrayList<>();
            for (Channel channel : a.channelFavorites) {
                // A favourite belongs to a country through the resolved country of its group.
                if (ChannelIndex.resolveCountry(channel.group).equals(a.country)) favorites.add(channel);
            }
            channels = favorites;
        } else if (country == null) {
            channels = new ArrayList<>();
        } else if ("*".equals(categoryId) || !country.sortedNames.containsKey(categoryId)) {
            a.category = "*";
            channels = country.groups;
        } else {
            channels = (List<?>) country.sortedNames.get(categoryId);
        }
        a.rows.clear();
        // The PPV entry heads only the whole-country view, and only when there are PPV channels.
        if ("*".equals(a.category) && a.index != null && !a.index.ppvChannels.isEmpty()) {
            a.rows.add(new ChannelEntry(4, "~PPV", "PPV", a.getString(R.string.live_tv_ppv_count, a.index.ppvChannels.size())));
        }
        // The count leaves out the PPV entry and titles that TitleFilter rejects.
        int count = addChannelRows(a, channels);
        a.adapter.notifyDataSetChanged();
        a.browser.updateGuide(a.index, a.country, a.category, count, false, !a.country.isEmpty());
    }

    /**
     * Adds a guide row for each channel whose title is worth showing (TitleFilter) and returns
     * how many, e.g. "=== UK SPORTS ===" and "No Event Streaming" get no row and are not counted.
     */
    static int addChannelRows(LiveTvActivity a, Iterable<?> channels) {
        int count = 0;
        for (Object item : channels) {
            // Every element must be a Channel, because any other element throws a
            // ClassCastException here.
            Channel channel = (Channel) item;
            if (!TitleFilter.isPlayableTitle(channel.name)) continue;
            a.rows.add(new ChannelEntry(3, channel, channel.name, channel.group));
            count++;
        }
        return count;
    }

    public static void invokeOpenCountry(LiveTvActivity a, String countryCode) {
        a.country = countryCode;
        // Saved as the default country for the next visit.
        a.getSharedPreferences("live_tv_browser", 0).edit().putString("default_country", countryCode).apply();
        refreshFavoriteCountries(a);
        openCategoryNow(a, "*");
        a.browser.showGuide();
    }

    public static void onCategoryPicked(LiveTvActivity a, String categoryId) {
        openCategoryNow(a, categoryId);
    }

    public static void renderBrowserResults(LiveTvActivity a, int generation, List<?> results, boolean focus) {
        // A result from an older search or category open is dropped.
        if (generation != a.searchGeneration || !a.active) return;
        a.rows.clear();
        int count = addChannelRows(a, results);
        a.adapter.notifyDataSetChanged();
        a.browser.updateGuide(a.index, a.country, a.category, count, true, !a.country.isEmpty());
        a.browser.showGuide();
    }

    public static void renderBrowserAt(LiveTvActivity a, int generation, List<?> results, String query, boolean userInitiated) {
        renderBrowserResults(a, generation, results, userInitiated);
    }

    public static void searchEntireGuideAt(LiveTvActivity a, int generation, List<?> results, String query, boolean userInitiated) {
        // Backslash is escaped first, so the escapes added for % and _ are not doubled, e.g.
        // "50%_off" becomes the pattern %50\%\_off%.
        ChannelList2 found = ((ChannelList2) results).filter(" AND search LIKE ? ESCAPE '\\'",
                "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        a.main.post(new LiveTvTask4(a, generation, found, query, userInitiated, 1));
    }

    public static void searchEntireGuideResult(LiveTvActivity a, List<?> candidates, String host, int generation, String query, boolean userInitiated) {
        // A search of the whole guide came back (host: the source searched); a newer search wins.
        renderBrowserAt(a, generation, candidates, query, userInitiated);
    }

    public static void guideRowClick(LiveTvActivity a, Channel channel, View row) {
        // Opened from the recordings screen to schedule: the chosen channel of the lease's playlist
        // gets the schedule dialog instead of playing.
        if (a.getIntent().getBooleanExtra(EXTRA_SCHEDULE_RECORDING, false) && a.lease != null) {
            RecordingsActivity.showScheduleDialog(a, a.lease.playlistUrl, channel.name, channel.group);
            return;
        }
        // The first select previews the channel; selecting the playing channel again goes fullscreen.
        if (channel.equals(a.selectedChannel) && a.wantsPlayback) {
            forwardSetFullscreen(a, true);
            return;
        }
        playChannel(a, channel, "user");
    }

    public static View guideRowFor(LiveTvActivity a, ChannelEntry entry, int position, View convertView) {
        return bridgeTvRow(a, entry, convertView);
    }

    public static View bridgeTvRow(LiveTvActivity a, ChannelEntry entry, View convertView) {
        // One row per entry: a logo and the channel's name and group (a favourite is starred), or
        // the PPV entry that opens the pay-per-view channels.
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setFocusable(true);
        ThemeUtils.setPaddingDp(10.0F, 6.0F, row);
        row.setBackground(ThemeUtils.createRoundedDrawable(ThemeUtils.colorSurface, 10.0F, a));
        ImageView logo = new ImageView(a);
        row.addView(logo, new LinearLayout.LayoutParams(toDp(a, 64), toDp(a, 40)));
        LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        ThemeUtils.setPaddingDp(10.0F, 0.0F, text);
        // A PPV entry carries the "~PPV" text rather than a Channel, so it is never starred.
        boolean favorite = entry.channel instanceof Channel && a.channelFavorites.contains(entry.channel);
        text.addView(ThemeUtils.createBoldLabel(a, (favorite ? "\u2605 " : "") + entry.name, 16.0F));
        text.addView(ThemeUtils.createTextView(a, entry.url, 12.0F, ThemeUtils.colorTextSecondary));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        if (entry.channel instanceof Channel) {
            Channel channel = (Channel) entry.channel;
            // The tag holds the channel key, and the PPV row's tag holds its category id.
            row.setTag(channel.key);
            row.setContentDescription(channel.name);
            // An empty logo URL skips the loader, and the logo view stays blank.
            if (!channel.logo.isEmpty() && posters != null) posters.load(logo, channel.logo);
            // The click goes through the activation token onCreate set on channelList, so an OK
            // press on the remote counts as this row's activation.
            row.setOnClickListener(new app.proxy.ClickHandler(6, a.channelList.getTag(R.id.remote_activation), new ClickDispatcher(1, a, channel)));
        } else {
            logo.setImageResource(R.drawable.live_tv_ppv);
            row.setTag(entry.channel);
            row.setOnClickListener(new app.proxy.ClickHandler(6, a.channelList.getTag(R.id.remote_activation), new RunnableClickListener(new GuideAction(6, a.browser, entry.channel), 1)));
        }
        return row;
    }

    public static String getChannelLabel(LiveTvActivity a, List<?> groups) {
        // e.g. ["UK | News", "UK | Sport"] gives "News, Sport".
        StringBuilder label = new StringBuilder();
        for (Object group : groups) {
            if (label.length() > 0) label.append(", ");
            label.append(ChannelIndex.cleanGroupName(String.valueOf(group)));
        }
        return label.toString();
    }

    public static void clearTvPendingListFocus(LiveTvActivity a) {
        a.channelList.clearChoices();
    }

    public static boolean bridgeTvNavigationKey(LiveTvActivity a, View view, int keyCode, KeyEvent event) {
        // The channel list on a remote: select opens the highlighted row (plays the channel, or
        // the PPV entry), menu opens the channel's menu, back asks before leaving Live TV.
        int position = a.channelList.getSelectedItemPosition();
        // An out-of-range position, such as -1 when nothing is highlighted, gives no entry.
        ChannelEntry entry = position >= 0 && position < a.rows.size() ? a.rows.get(position) : null;
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // With no selection or a disabled row, the key is left to the list's default
                // handling.
                if (entry == null || !a.adapter.isEnabled(position)) return false;
                // The action happens on key up, but the down is consumed too, so the list does not
                // also act on it.
                if (up) {
                    View row = a.channelList.getSelectedView();
                    (row != null ? row : a.adapter.getView(position, null, a.channelList)).performClick();
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (entry == null || !(entry.channel instanceof Channel)) return false;
                if (up) showChannelMenu(a, (Channel) entry.channel);
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Both key events are consumed, so the activity's own back handling does not also
                // run.
                if (up) showExitDialog(a);
                return true;
            default:
                return false;
        }
    }

    public static boolean wireGuideNavigationKey(LiveTvActivity a, View view, int keyCode, KeyEvent event) {
        // The search box: down goes to the channel list, onto its first row when none is
        // highlighted; back asks before leaving Live TV.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Both key events are consumed, so the up does not move the focus a second time.
            if (event.getAction() == KeyEvent.ACTION_DOWN) a.browser.focusChannelList();
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) showExitDialog(a);
        return true;
    }

    /** The channel whose menu (or favourite removal dialog) is open. */
    public Channel menuChannel;

    /** Menu on a guide row: "Play", and "☆ Favorite" or "Remove from favourites". */
    public static void showChannelMenu(LiveTvActivity a, Channel channel) {
        // Remembered for the removal dialog, whose listener gets only the dialog kind.
        a.menuChannel = channel;
        String favorite = a.getString(a.channelFavorites.contains(channel) ? R.string.live_tv_remove_favorite : R.string.channel_favorite_action);
        new android.app.AlertDialog.Builder(a).setTitle(channel.name)
                .setItems(new String[] {a.getString(R.string.live_tv_play), favorite}, new DialogClickListener(1, a, channel)).show();
    }

    public static boolean wireGuideNavigationRetry(LiveTvActivity a, View view, int keyCode, KeyEvent event) {
        // The refresh (retry) button next to the search box moves like it.
        return wireGuideNavigationKey(a, view, keyCode, event);
    }

    public static void onChannelMenuItemChosen(LiveTvActivity a, Channel channel, DialogInterface dialog, int which) {
        // 0 plays the channel (as a select on its row); 1 makes it a favourite, or asks before
        // removing one.
        dialog.dismiss();
        if (which == 0) {
            // The row argument may be null, since guideRowClick does not read it.
            guideRowClick(a, channel, null);
        } else if (!a.channelFavorites.contains(channel)) {
            bridgeToggleChannelFavorite(a, channel);
        } else {
            a.menuChannel = channel;
            confirm(a, a.getString(R.string.live_tv_remove_favorite_message, channel.name), R.string.live_tv_remove_favorite, 2).show();
        }
    }

    public static void bridgeToggleChannelFavorite(LiveTvActivity a, Channel channel) {
        // remove() returns false when the channel is absent, and then it is added, so one call
        // toggles the favourite.
        if (!a.channelFavorites.remove(channel)) a.channelFavorites.add(channel);
        saveFavorites(a);
        // The rows are redrawn so that the star appears or disappears.
        a.adapter.notifyDataSetChanged();
        refreshFavoriteCountries(a);
    }

    /**
     * "★ Favorites": the favourites of every country as one list (ChannelListAdapter); its ★
     * removes one, the empty message shows once none is left, and a row's select plays it in the guide.
     */
    public static void bridgeShowFavorites(LiveTvActivity a) {
        TextView empty = ThemeUtils.createTextView(a, a.getString(R.string.live_tv_no_favorites), 16, ThemeUtils.colorTextPrimary);
        empty.setVisibility(a.channelFavorites.isEmpty() ? View.VISIBLE : View.GONE);
        ListView list = new ListView(a);
        // The adapter gets a copy of the favourites rather than the live set.
        list.setAdapter(new ChannelListAdapter(a, new ArrayList(a.channelFavorites), empty));
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(empty);
        box.addView(list);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(a).setTitle(R.string.live_favorites).setView(box).show();
        list.setOnItemClickListener((parent, row, position, id) -> {
            dialog.dismiss();
            a.browser.showGuide();
            guideRowClick(a, (Channel) parent.getItemAtPosition(position), row);
        });
    }

    public static void bridgeShowDvrOptions(LiveTvActivity a) {
        // "Record / Pause": asks, then the selected channel goes to the DVR service, paused at the
        // live point (onRecordingDialogClick).
        if (a.selectedChannel == null || a.lease == null) {
            android.widget.Toast.makeText(a, a.getString(R.string.l10n_choose_a_channel_first), android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        confirm(a, a.getString(R.string.live_tv_record_pause_message, a.selectedChannel.name), R.string.live_tv_record_pause, 3)
                .setTitle(R.string.live_tv_record_pause).show();
    }

    public static void refreshFavoriteCountries(LiveTvActivity a) {
        // The country's favourites button is offered once one of its channels is a favourite.
        if (a.index == null) return;
        a.browser.updateGuide(a.index, a.country, a.category, a.adapter.getCount(), false, !a.country.isEmpty());
    }

    public static void updateVideoMode(LiveTvActivity a, boolean stretch) {
        a.stretchVideo = stretch;
        // The mode is saved on every call, including the reapplies after a size change.
        a.getSharedPreferences("live_tv_player_settings", 0).edit().putBoolean("stretch_video", stretch).apply();
        a.playerView.setResizeMode(stretch ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // The button names the other mode, so it reads "Fit" while the picture is stretched.
        if (a.browser != null) a.browser.fitButton.setText(stretch ? R.string.live_tv_fit : R.string.live_tv_stretch);
    }

    public static void forwardSetFullscreen(LiveTvActivity a, boolean fullscreen) {
        // Fullscreen shows only the video, with the previous / next channel buttons; back or the
        // menu brings the guide back.
        a.fullscreen = fullscreen;
        a.channelOverlay.setNavButtonsVisibility(fullscreen ? View.VISIBLE : View.GONE);
        a.browser.root.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        // A view has only one parent, so the video frame is detached before it moves between the
        // preview slot and the whole window.
        LiveTvBrowser.detachFromParent(a.browser.content);
        if (fullscreen) {
            a.setContentView(a.browser.content, new ViewGroup.LayoutParams(-1, -1));
        } else {
            a.browser.previewFrame.addView(a.browser.content, new FrameLayout.LayoutParams(-1, -1));
            a.setContentView(a.browser.root);
            // Back from fullscreen, the guide takes the focus again.
            a.browser.restoreFocus();
        }
    }

    /** The previous / next channel buttons over the fullscreen picture, with the channel's name. */
    public ChannelOverlay channelOverlay;

    /**
     * The overlay's previous / next buttons (LiveTvActionTask 12, 13): the channel above or below
     * the playing one among the guide's rows plays, e.g. next after "BBC News" plays "Sky Sports
     * Main Event" (after the last, the first); its name shows over the picture for 3 s.
     */
    public static void playAdjacentChannel(LiveTvActivity a, int step) {
        List<Channel> shown = new ArrayList<>();
        for (ChannelEntry entry : a.rows) if (entry.channel instanceof Channel) shown.add((Channel) entry.channel);
        if (shown.isEmpty()) return;
        // indexOf is -1 when the playing channel is not among the rows, and the step is then 1, so
        // -1 + 1 gives the first row. floorMod wraps at both ends, e.g. previous (-1) from index 0
        // of 5 gives 4.
        Channel next = shown.get(Math.floorMod(shown.indexOf(a.selectedChannel) + (shown.contains(a.selectedChannel) ? step : 1), shown.size()));
        playChannel(a, next, "overlay");
        // hideOverlay removes a pending hide, so after quick presses the label still stays for its
        // full 3 s.
        a.channelOverlay.hideOverlay();
        a.channelOverlay.channelLabel.setText(next.name);
        a.channelOverlay.channelLabel.setVisibility(View.VISIBLE);
        a.channelOverlay.channelLabel.postDelayed(a.channelOverlay.hideTask, 3_000L);
    }

    public static void applyAspectAndSize(LiveTvActivity a, int width, String aspectRatio, int height) {
        // The LibVLC output takes the picture's size and aspect on its own thread (e.g. 1280x720
        // "16:9"); the fit / stretch choice is then applied again.
        if (a.compatibilityVideo != null) a.compatibilityVideo.postToExecutor(new VoutUpdateTask(a.compatibilityVideo, width, height, aspectRatio));
        applyVideoSize(a, width, aspectRatio, height);
    }

    public static void applyVideoSize(LiveTvActivity a, int width, String aspectRatio, int height) {
        // A size of 0 in either direction (no picture yet) changes nothing.
        if (width > 0 && height > 0) updateVideoMode(a, a.stretchVideo);
    }

    public static void applyVideoAspectRatioStatic(LiveTvActivity a, VideoSize videoSize) {
        // A new picture size: the fit / stretch choice is applied to it again.
        if (videoSize.width > 0 && videoSize.height > 0) updateVideoMode(a, a.stretchVideo);
    }

    public static WindowInsets handleCreateInsets(LiveTvActivity a, View view, WindowInsets insets) {
        // The guide keeps clear of the system bars; fullscreen video takes the whole screen.
        if (!a.fullscreen) view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }

    public static void setLoadingVisible(LiveTvActivity a, boolean visible) {
        a.spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** "Leave Live TV?" (back on the guide). */
    public static void showExitDialog(LiveTvActivity a) {
        confirm(a, a.getString(R.string.live_tv_exit_message), R.string.live_tv_exit, 0).show();
    }

    /** A question whose answer and cancel both go to LiveTvDialogListener of that kind (0 exit, 1 retry, 2 favourite removal, 3 recording). */
    static android.app.AlertDialog.Builder confirm(LiveTvActivity a, CharSequence message, int positive, int kind) {
        // Both buttons share one listener kind, and each handler checks for BUTTON_POSITIVE
        // itself.
        return new android.app.AlertDialog.Builder(a).setMessage(message)
                .setPositiveButton(positive, new LiveTvDialogListener(a, kind))
                .setNegativeButton(android.R.string.cancel, new LiveTvDialogListener(a, kind));
    }

    public static void replaceDecoderSurfaceAt(LiveTvActivity a, int generation) {
        // The player view changed: the current engine is given its surface again.
        if (!a.active || a.video == null) return;
        // The player is unset first, because setting the same player again would not attach the
        // surface again.
        a.playerView.setPlayer(null);
        a.playerView.setPlayer(a.video);
    }

    public static void onExitDialogClick(LiveTvActivity a, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) a.finish();
    }

    public static void onRetryDialogClick(LiveTvActivity a, DialogInterface dialog, int which) {
        // The catalogue could not be loaded: "Try again" loads it again.
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) runInitialSetup(a);
    }

    public static void onDeleteDialogClick(LiveTvActivity a, DialogInterface dialog, int which) {
        // Confirmed: the channel of the menu leaves the favourites.
        dialog.dismiss();
        Channel channel = a.menuChannel;
        // Cleared on either button, so a later dialog cannot act on a stale channel.
        a.menuChannel = null;
        // Checked again, because the channel may have left the favourites while the dialog was
        // open.
        if (which == DialogInterface.BUTTON_POSITIVE && channel != null && a.channelFavorites.contains(channel)) bridgeToggleChannelFavorite(a, channel);
    }

    public static void onRecordingDialogClick(LiveTvActivity a, DialogInterface dialog, int which) {
        // "Record / Pause" confirmed: the playing channel and its lease go to the DVR.
        dialog.dismiss();
        // Checked again after the dialog, because the channel or the lease may have gone in the
        // meantime.
        if (which == DialogInterface.BUTTON_POSITIVE && a.selectedChannel != null && a.lease != null) handoffToDvrNow(a);
    }

    public static void handleButtonValue(LiveTvActivity a, Button button, int value) {
        // A value picked for a button shows on it, e.g. 30.
        button.setText(String.valueOf(value));
    }

    public static void resumeFromControls(LiveTvActivity a) {
        if (a.selectedChannel != null && !a.wantsPlayback) playChannel(a, a.selectedChannel, "user_resume");
    }

    public static void invokePauseFromControls(LiveTvActivity a) {
        pausePlaybackForReason(a, "user_pause");
    }

    public static void pausePlaybackForReason(LiveTvActivity a, String reason) {
        // wantsPlayback goes false first, so recovery and the stall checks leave the paused stream
        // alone.
        a.wantsPlayback = false;
        if (a.video != null) a.video.setPlayWhenReady(false);
        a.firePlaybackEvent(a, "pause", reason, 0);
        // The lease is kept but marked idle.
        if (a.lease != null) access$idleIfOpen(a.generation, a, a.lease);
    }

    public static void recoverPlaybackFor(LiveTvActivity a, String reason) {
        // Plays the channel again (scheduleRecoveryAt, 1 s later per try), with a new lease when
        // the old one ended; after three tries in a row without playback the channel is reported
        // unavailable.
        if (!a.wantsPlayback || a.selectedChannel == null) return;
        a.firePlaybackEvent(a, "recovery", reason, 0);
        // The fourth call in a row gives up. A channel that plays resets the count
        // (checkVideoTracksNow).
        if (++a.recoveryAttempts > 3) {
            bridgeShowChannelUnavailable(a, reason);
            return;
        }
        // A lease at or past its expiry is dropped, so the retry asks for a new one.
        if ("lease_expired".equals(reason) || a.lease == null || SystemClock.elapsedRealtime() >= a.lease.expiresAtMillis) {
            a.lease = null;
            a.leaseValid = false;
        }
        // Playback stays off until the retry, so further failures of the dead stream do not count
        // again.
        a.wantsPlayback = false;
        // The back-off grows with each try: 1 s, then 2 s, then 3 s.
        a.main.postDelayed(new LiveTvActionRunnable2(a, a.generation, 2), 1_000L * a.recoveryAttempts);
    }

    public static void firePlaybackEvent(LiveTvActivity a, String event, String detail, int code) {
        Bundle params = new Bundle();
        params.putString("event", event);
        params.putString("detail", detail);
        params.putInt("code", code);
        // The channel name is shortened for the log.
        if (a.selectedChannel != null) params.putString("channel_name", LiveTvApiClient.truncateForLog(a.selectedChannel.name));
        a.analytics.logEvent("live_tv_playback", params);
    }

    public static void rememberWorkingRoute(LiveTvActivity a) {
        // The route in use (direct or rewritten transport) is remembered per channel.
        if (a.selectedChannel != null) a.getSharedPreferences("live_original_transport_v1", 0).edit().putBoolean(a.selectedChannel.key, a.originalTransport).apply();
    }

    public static void rememberDecoder(LiveTvActivity a) {
        a.decoderPreferenceSaved = true;
        if (a.selectedChannel != null) a.getSharedPreferences("live_tv_demux_verified", 0).edit().putBoolean(a.selectedChannel.key, true).apply();
    }

    /**
     * The failover under way ended: its outcome is queued for the API, e.g. "playing" once
     * the replaced stream plays, with the time the recovery took.
     */
    public static void reportFailoverOutcome(LiveTvActivity a, String outcome) {
        // With no failover under way there is nothing to report, so each outcome is sent only
        // once.
        if (!(a.recoveryTask instanceof IncidentRecord)) return;
        IncidentRecord incident = (IncidentRecord) a.recoveryTask;
        // Measured before the clock is stopped below.
        long duration = a.recoveryBudget.getActiveTime(SystemClock.elapsedRealtime());
        a.recoveryTask = null;
        a.recoveryBudget.running = false;
        a.recoveryHealthySince = 0L;
        RecoveryReporter.executor.execute(new DeferredTask(a.recoveryReporter, outcome, "recovery", a.failoverReason, a.failoverStatus, duration, incident.incidentId));
    }

    public static void finishFailoverUnavailable(LiveTvActivity a) {
        reportFailoverOutcome(a, "unavailable");
    }

    public static void finishFailoverPlaying(LiveTvActivity a) {
        reportFailoverOutcome(a, "playing");
    }

    public static void heartbeatTick(LiveTvActivity a) {
        // Only one beat is in flight at a time, and handleLease or onLeaseFailure clears the flag.
        if (a.lease == null || a.heartbeatPending) return;
        a.heartbeatPending = true;
        // A provisional next beat 5 s out, which handleLease replaces once the reply arrives.
        a.nextHeartbeat = SystemClock.elapsedRealtime() + 5_000L;
        a.worker.execute(new LiveTvTask(a, a.generation, a.lease, false));
    }

    public static void checkLeaseNow(LiveTvActivity a) {
        // A lease that ends within 20 s is renewed now; one already ended is no longer valid.
        long now = SystemClock.elapsedRealtime();
        a.nextStatus = now + 15_000L;
        a.leaseValid = a.lease != null && now < a.lease.expiresAtMillis;
        // For example, a lease with 12 s left is renewed now, while one with 45 s left waits for
        // the next check in 15 s.
        if (a.leaseValid && a.lease.expiresAtMillis - now < 20_000L) heartbeatTick(a);
    }

    public static void checkVideoTracksNow(LiveTvActivity a) {
        // Ready with a valid lease: the lease is told once that the channel plays.
        a.spinner.setVisibility(View.GONE);
        a.channelCurtain.setVisibility(View.GONE);
        // A recovered channel counts as healthy from here (the watchdog reports it after 10 s).
        if (a.recoveryTask != null && a.recoveryHealthySince == 0L) a.recoveryHealthySince = SystemClock.elapsedRealtime();
        // Only the first ready of a start sets the status, resets the count and sends the playing
        // beat.
        if (!a.channelPlayed) {
            a.channelPlayed = true;
            a.hasPlayedContent = true;
            a.recoveryAttempts = 0;
            a.lastProgressAt = SystemClock.elapsedRealtime();
            setStatus(a, a.getString(R.string.live_tv_playing, a.selectedChannel.name));
            heartbeatTick(a);
        }
    }

    public static void restartPlatformDecoder(LiveTvActivity a) {
        // Sustained frame loss on the platform decoder: the stream is opened again with fresh
        // decoders (restartPlatformDecoderAt, once the player let the old ones go).
        if (a.streamUrl == null || !a.wantsPlayback) return;
        a.video.stop();
        // Posted so that the reopen follows the stop on this loop. A newer start drops it through
        // the generation.
        a.main.post(new LiveTvActionRunnable2(a, a.generation, 0));
    }

    public static void resetRecoveryAttempts(LiveTvActivity a) {
        a.recoveryAttempts = 0;
    }

    public static void resetRecoveryState(LiveTvActivity a) {
        a.recoveryAttempts = 0;
        a.recoveryTask = null;
        a.recoveryHealthySince = 0L;
    }

    public static void resetAllSourceAuthorizationRefreshes(LiveTvActivity a) {
        a.authorizationRefreshes.clear();
    }

    public static void resetSourceAuthorizationRefreshes(LiveTvActivity a, String channelKey) {
        a.authorizationRefreshes.remove(channelKey);
    }

    public static void bridgeShowChannelUnavailable(LiveTvActivity a, String reason) {
        a.wantsPlayback = false;
        // The stream stops and the black curtain covers the last picture.
        a.video.stop();
        a.spinner.setVisibility(View.GONE);
        a.channelCurtain.setVisibility(View.VISIBLE);
        a.firePlaybackEvent(a, "channel_unavailable", reason, 0);
        setStatus(a, a.getString(R.string.live_tv_channel_unavailable, a.selectedChannel == null ? "" : a.selectedChannel.name));
        if (a.lease != null) access$idleIfOpen(a.generation, a, a.lease);
    }

    public static boolean bridgeSwitchToCompatibility(LiveTvActivity a, String reason) {
        // One switch per screen: the LibVLC engine takes over the same stream from Media3, at the
        // address Media3 read it from (e.g. the provider's second host after a fallback).
        // A source that failed over HTTP fails the same under LibVLC: that goes to recovery.
        if (a.compatibilityVideo != null || a.streamUrl == null || reason.startsWith("ERROR_CODE_IO_")) return false;
        a.firePlaybackEvent(a, "compatibility", reason, 0);
        // The last Media3 picture is grabbed first, so a still image can cover the switch.
        a.recoveryFrame.capture(a.playerView.getVideoSurfaceView(), () -> { });
        a.platformVideo.stop();
        a.compatibilityVideo = new LiveVlcPlayer(a, () -> { }, false, false);
        a.compatibilityVideo.addListener(new PlayerEventListener(a));
        a.playerView.setPlayer(a.compatibilityVideo);
        // video now differs from platformVideo, so openStream takes the setMediaItem path for
        // LibVLC.
        a.video = a.compatibilityVideo;
        LiveTvClient played = a.streamSession;
        openStream(a, played != null && played.resolvedUrl != null ? played.resolvedUrl : a.streamUrl);
        return true;
    }

    public static boolean fallbackOriginalTransportFor(LiveTvActivity a, String reason) {
        // An Xtream channel is played as .ts in place of its .m3u8; when the .ts form fails, the
        // channel's own address is tried once.
        Channel channel = a.selectedChannel;
        // This runs once per start (playChannel resets originalTransport) and never when the
        // channel's own URL is already playing.
        if (channel == null || a.originalTransport || channel.url.equals(a.streamUrl)) return false;
        a.originalTransport = true;
        a.firePlaybackEvent(a, "original_transport", reason, 0);
        openStream(a, channel.url);
        return true;
    }

    public static boolean fallbackManagedTsFor(LiveTvActivity a, int httpStatus) {
        return false;
    }

    public static boolean recoverOriginalHlsAfterFormat2(LiveTvActivity a, int httpStatus) {
        return false;
    }

    public static boolean recoverEstablishedAuthorization2(LiveTvActivity a, int httpStatus) {
        return false;
    }

    public static boolean recoverFromNetworkFailure(LiveTvActivity a) {
        // Connection failures (no HTTP status) are retried through the recovery chain.
        if (a.failureDetails.getInt("http_status", 0) != 0 || a.recoveryAttempts >= 3) return false;
        recoverPlaybackFor(a, "network_failure");
        return true;
    }

    public static boolean catchUpLiveWindowNow(LiveTvActivity a) {
        // Fell behind the live window: jump back to the live edge.
        a.video.seekToDefaultPosition();
        // prepare() after the seek starts loading again from the error state.
        a.video.prepare();
        return true;
    }

    public static boolean isRecoverablePlayerError(LiveTvActivity a, PlaybackException error) {
        // Source and decoder errors (1xxx-4xxx) are worth another try; the rest are not.
        return error.errorCode >= 1000 && error.errorCode < 5000;
    }

    public static boolean isVideoSurfaceStalled(LiveTvActivity a, long now, boolean videoChanged) {
        // This applies only after a first rendered frame, e.g. a last frame at 100 s counts as
        // stalled after 120 s.
        return videoChanged && a.renderedVideo && a.lastVideoFrameAt > 0L && now - a.lastVideoFrameAt > 20_000L;
    }

    public static boolean handlePlaybackStall(LiveTvActivity a, long now, boolean videoChanged) {
        // A playing stream whose position has not moved for 20 s is restarted.
        if (videoChanged && a.wantsPlayback && a.channelPlayed && !a.buffering && a.lastProgressAt > 0L && now - a.lastProgressAt > 20_000L) {
            // Reset so that the next tick does not fire again before the recovery runs.
            a.lastProgressAt = now;
            recoverPlaybackFor(a, "playback_stalled");
            return true;
        }
        return false;
    }

    public static void handleHttp458Now(LiveTvActivity a, String reason) {
        handleProviderFailureRetry(458, reason, a);
    }

    public static void handleProviderFailureWithArray(LiveTvActivity a, String reason, int status, JSONArray triedDomains) {
        // Stored as text for handleProviderFailureRetry to parse back. A null array becomes
        // "null", which fails to parse and gives an empty list.
        a.failureDetails.putString("tried_domains", String.valueOf(triedDomains));
        handleProviderFailureRetry(status, reason, a);
    }

    /** The reason and HTTP status of the provider failure the last failover was asked for. */
    public String failoverReason = "";
    public int failoverStatus;

    public static void handleProviderFailureRetry(int status, String reason, LiveTvActivity a) {
        // The provider refused the stream (e.g. 403, or 404 on every host): the API is asked for
        // a failover with the hosts tried, and its answer comes back on the main thread
        // (ViewTask, handleProviderFailureAt). A second refusal leaves the channel unavailable.
        a.failoverReason = reason + "_" + status;
        a.failoverStatus = status;
        PlaybackLease lease = a.lease;
        Channel channel = a.selectedChannel;
        // Only the first failure of a recovery run asks the API. A later failure (attempts above
        // 0) ends the channel as unavailable.
        if (a.recoveryAttempts == 0 && lease != null && channel != null) {
            // Captured so that an answer meant for an older start is dropped in
            // handleProviderFailureAt.
            int generation = a.generation;
            JSONArray tried;
            try {
                tried = new JSONArray(a.failureDetails.getString("tried_domains", "[]"));
            } catch (org.json.JSONException e) {
                tried = new JSONArray();
            }
            // An effectively final copy, so the worker lambda can use it.
            JSONArray attempts = tried;
            a.worker.execute(() -> {
                IncidentRecord incident = null;
                try {
                    incident = a.api.reportFailover(lease, java.util.UUID.randomUUID().toString(), channel.key, true,
                            channel.name, channel.group, null, status, reason, attempts);
                } catch (Exception ignored) {
                    // No answer: the recovery goes on with a new lease.
                }
                a.main.post(new ViewTask(a, generation, incident, status, incident == null));
            });
        } else if (a.recoveryAttempts == 0) {
            // With no lease or no channel, the recovery goes on with a new lease and without the
            // API.
            a.lease = null;
            recoverPlaybackFor(a, a.failoverReason);
        } else {
            finishFailoverUnavailable(a);
            bridgeShowChannelUnavailable(a, a.failoverReason);
        }
    }

    public static void handleProviderFailureAt(LiveTvActivity a, int generation, IncidentRecord incident, int status, boolean retry) {
        // Main thread: the API's answer to a failover. A replaced lease plays the channel again
        // under it and the recovery is watched until it plays or gives up; no answer (retry)
        // falls back to a new lease; no lease in the answer leaves the channel unavailable.
        if (!a.active || generation != a.generation) return;
        if (incident != null) {
            a.recoveryTask = incident;
            a.recoveryHealthySince = 0L;
            // The recovery clock restarts from zero for this incident.
            PlaybackClock clock = a.recoveryBudget;
            clock.running = true;
            clock.paused = false;
            clock.pausedTotal = 0L;
            clock.startTime = SystemClock.elapsedRealtime();
        }
        // The answer's lease replaces the old one, and the channel plays again under it.
        if (incident != null && incident.lease != null) {
            a.lease = incident.lease;
            a.leaseValid = true;
            recoverPlaybackFor(a, a.failoverReason);
        } else if (incident == null && retry) {
            a.lease = null;
            recoverPlaybackFor(a, a.failoverReason);
        } else {
            finishFailoverUnavailable(a);
            bridgeShowChannelUnavailable(a, a.failoverReason);
        }
    }

    public static void syncBufferWatchdog(LiveTvActivity a, PlaybackTimes watchdog) {
        // The first frame: the buffering watchdog carries on from the stream session's marks.
        a.bufferWatchdog.firstTime = watchdog.firstTime;
        a.bufferWatchdog.secondTime = watchdog.secondTime;
        a.bufferWatchdog.thirdTime = watchdog.thirdTime;
    }

    public static void runFallbackManagedTs(int generation, LiveTvActivity a, boolean userInitiated) {
        // The app's own TS path takes the channel's stream again (dropped when another start
        // came meanwhile).
        if (generation != a.generation || !a.wantsPlayback || a.streamUrl == null) return;
        a.usingNativeTs = true;
        a.firePlaybackEvent(a, "managed_ts", userInitiated ? "user" : "fallback", 0);
        openStream(a, a.streamUrl);
    }

    public static void bridgeCheckLease(int generation, LiveTvActivity a, boolean force) {
        // The lease check of one channel start: forced, it renews now; else only when it ends soon.
        if (generation != a.generation || !a.active) return;
        if (force) heartbeatTick(a);
        else checkLeaseNow(a);
    }

    public static void onSourceMessage(LiveTvActivity a, LiveTvClient client, String message) {
        // A message of the stream source (any thread), logged for the session playing now.
        a.main.post(() -> {
            if (a.active && client == a.streamSession) a.firePlaybackEvent(a, "source_message", message, 0);
        });
    }

    public static void heartbeatNow(LiveTvActivity a, int generation, PlaybackLease lease, boolean retry) {
        // Worker: once the channel plays, the first beat tells the API so ("playing"); the others
        // keep the lease ("heartbeat"); the renewed lease goes back to the main thread.
        Channel channel = a.selectedChannel;
        try {
            // The "playing" action is sent again until the lease's state reads "playing".
            String action = a.channelPlayed && !"playing".equals(lease.state) ? "playing" : "heartbeat";
            PlaybackLease renewed = a.api.sendHeartbeat(lease, action, channel == null ? null : channel.name,
                    channel == null ? null : channel.group, null, null);
            a.main.post(new LiveTvTask(a, true, generation, renewed));
        } catch (Exception error) {
            a.main.post(() -> onLeaseFailure(a, generation, error));
        }
    }

    public static void handleLease(LiveTvActivity a, int generation, PlaybackLease lease, boolean retry) {
        // Main thread: a lease the worker got or renewed. retry false = the first lease of a
        // channel start, which then opens the stream.
        a.heartbeatPending = false;
        // The pending flag clears even for a stale reply, so the heartbeats resume.
        if (!a.active || generation != a.generation) return;
        long now = SystemClock.elapsedRealtime();
        a.lease = lease;
        a.leaseValid = now < lease.expiresAtMillis;
        // The next heartbeat is due halfway to the lease's expiry, e.g. 55 s for a 120 s lease.
        a.nextHeartbeat = now + Math.max(1_000L, (lease.expiresAtMillis - now) / 2L);
        a.nextStatus = now + 15_000L;
        // A renewal only stores the lease, and only a channel start's first lease goes on to open
        // the stream.
        if (retry) return;
        startStream(a, generation, lease);
    }

    public static void handoffToDvrWithLease(LiveTvActivity a, PlaybackLease lease, Channel channel, CountDownLatch latch) {
        // Worker: a screen closed meanwhile releases the lease; otherwise the DVR service starts on
        // the main thread and carries on under it (it renews the lease and releases it at its end).
        if (!a.active) {
            // The DVR start is still posted, and runHandoffToDvr drops it when the screen is gone.
            try {
                a.api.releaseLease(lease);
            } catch (Exception ignored) {
                // An unreleased lease ends at its expiry.
            }
        }
        // The latch is counted down before the post, so anything waiting on it is not held up by
        // the main thread.
        latch.countDown();
        a.main.post(new LiveTvStartTask(a, lease, channel, latch, 1));
    }

    public static void runHandoffToDvr(LiveTvActivity a, PlaybackLease lease, Channel channel, CountDownLatch latch) {
        if (!a.active) return;
        // The service's capture loop takes these once; no relay or live buffer runs on this
        // screen's Media3 path, so the service keeps its own.
        DvrService.fakeChannel = channel;
        DvrService.fakeSession = lease;
        DvrService.fakeDataSourceFactory = a.streamSession;
        DvrService.fakeCapture = null;
        DvrService.fakeRelay = null;
        // Cleared so that this screen no longer treats the session as its own.
        a.streamSession = null;
        // The DVR service starts under the playlist URL of the handed-over lease.
        DvrService.launch(a, lease.playlistUrl, channel.name, channel.group, "", true);
        setStatus(a, a.getString(R.string.live_tv_dvr_started, channel.name));
    }

}
