package tv.fenreren.android.livetv;

import android.app.Activity;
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
    public Collection<Channel> channelFavorites = new LinkedHashSet<>();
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
    public PictureMonitor pictureMonitor;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException(NOT_YET);
    }

    /** Enters picture-in-picture with the live picture's aspect ratio. */
    public final void enterLivePictureInPicture() {
        throw new UnsupportedOperationException(NOT_YET);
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

    public static PictureMonitor getPictureMonitor(LiveTvActivity a) {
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
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void bridgeSelectEngine(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void bridgeOnCreateRunnable(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void runOnCreateRetry(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void onCreateFinished(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void runOnCreateDeferred(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void applyConfigurationChange(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void runInitialSetup(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void onBufferingTimeout(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void handoffToDvrNow(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void onWindowFocusChangedDeferred(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void invokeRenderReady(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void handleBack(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void access$idleIfOpen(int generation, LiveTvActivity a, PlaybackLease lease) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void access$idleOnWorkerAt(int generation, LiveTvActivity a, PlaybackLease lease) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void access$idleOnWorkerNow(int generation, LiveTvActivity a, PlaybackLease lease) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void loadChannelsRetry(LiveTvActivity a, int generation, PlaybackLease lease, Channel channel, LaunchTimer timer, String reason, long startedAt) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void loadChannelsNow(LiveTvActivity a, int generation, PlaybackLease lease, Channel channel, LaunchTimer timer, String reason, long startedAt) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void bridgeLoadChannels(LiveTvActivity a, int generation, PlaybackLease lease, Channel channel, LaunchTimer timer, String reason, long startedAt) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void loadChannelsWith(LiveTvActivity a, int generation, CategoryGroups groups, ChannelIndex index, long startedAt) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void invokeLoadFastSection(LiveTvActivity a, PlaylistCancelTracker tracker, ChannelSection section, int generation, long startedAt) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void loadFastSectionAt(LiveTvActivity a, int generation, ChannelSection section, long startedAt) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void invokeRestoreCatalog(LiveTvActivity a, int generation, CategoryGroups groups, ChannelIndex index) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void invokeRestoreChannels(LiveTvActivity a, int generation, List<?> channels, ChannelIndex index) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void onLegacyCatalogRefreshed(LiveTvActivity a, PlaylistCancelTracker tracker) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void refreshLegacyCatalog(LiveTvActivity a, PlaylistCancelTracker tracker) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void searchEntireGuideTask(LiveTvActivity a, PlaylistCancelTracker tracker) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void refreshCatalogInBackgroundTask(LiveTvActivity a, PlaylistCancelTracker tracker) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void onLegacyCatalogRetryResult(LiveTvActivity a, boolean success, PlaylistCancelTracker tracker, PlaybackLease lease, int generation) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void restoreCatalogFallback(LiveTvActivity a, int generation) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void retryCatalogAt(LiveTvActivity a, int generation) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void restoreCatalogAt(LiveTvActivity a, int generation) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void resetSessionAt(LiveTvActivity a, int generation) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void scheduleRecoveryAt(LiveTvActivity a, int generation) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void restartPlatformDecoderAt(LiveTvActivity a, int generation) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void fallbackOriginalTransportAt(LiveTvActivity a, int generation) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void runRefreshCatalog(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void handleClientReady(LiveTvActivity a, LiveTvClient client, String url) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void handleChannelList(LiveTvActivity a, PlaylistCancelTracker tracker, ChannelList2 list) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void handlePlaylistRequest(LiveTvActivity a, String url, PlaylistCancelTracker tracker) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void handleLoadError(LiveTvActivity a, String url, Exception error) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void handleRelayError(LiveTvActivity a, CompatibilityRelay relay, Exception error) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void openCategoryNow(LiveTvActivity a, String categoryId) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void invokeOpenCountry(LiveTvActivity a, String countryCode) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void onCategoryPicked(LiveTvActivity a, String categoryId) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void renderBrowserResults(LiveTvActivity a, int generation, List<?> results, boolean focus) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void renderBrowserAt(LiveTvActivity a, int generation, List<?> results, String query, boolean userInitiated) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void searchEntireGuideAt(LiveTvActivity a, int generation, List<?> results, String query, boolean userInitiated) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void searchEntireGuideResult(LiveTvActivity a, List<?> candidates, String host, int generation, String query, boolean userInitiated) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void guideRowClick(LiveTvActivity a, Channel channel, View row) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static View guideRowFor(LiveTvActivity a, ChannelEntry entry, int position, View convertView) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static View bridgeTvRow(LiveTvActivity a, ChannelEntry entry, View convertView) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static String getChannelLabel(LiveTvActivity a, List<?> groups) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void clearTvPendingListFocus(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static boolean bridgeTvNavigationKey(LiveTvActivity a, View view, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static boolean wireGuideNavigationKey(LiveTvActivity a, View view, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static boolean wireGuideNavigationRetry(LiveTvActivity a, View view, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void onChannelMenuItemChosen(LiveTvActivity a, Channel channel, DialogInterface dialog, int which) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void bridgeToggleChannelFavorite(LiveTvActivity a, Channel channel) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void bridgeShowFavorites(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void bridgeShowDvrOptions(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void refreshFavoriteCountries(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void updateVideoMode(LiveTvActivity a, boolean stretch) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void forwardSetFullscreen(LiveTvActivity a, boolean fullscreen) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void applyAspectAndSize(LiveTvActivity a, int width, String aspectRatio, int height) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void applyVideoSize(LiveTvActivity a, int width, String aspectRatio, int height) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void applyVideoAspectRatioStatic(LiveTvActivity a, VideoSize videoSize) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static WindowInsets handleCreateInsets(LiveTvActivity a, View view, WindowInsets insets) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void setLoadingVisible(LiveTvActivity a, boolean visible) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void replaceDecoderSurfaceAt(LiveTvActivity a, int generation) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void onExitDialogClick(LiveTvActivity a, DialogInterface dialog, int which) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void onRetryDialogClick(LiveTvActivity a, DialogInterface dialog, int which) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void onDeleteDialogClick(LiveTvActivity a, DialogInterface dialog, int which) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void onRecordingDialogClick(LiveTvActivity a, DialogInterface dialog, int which) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void handleButtonValue(LiveTvActivity a, Button button, int value) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void resumeFromControls(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void invokePauseFromControls(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void pausePlaybackForReason(LiveTvActivity a, String reason) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void recoverPlaybackFor(LiveTvActivity a, String reason) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void firePlaybackEvent(LiveTvActivity a, String event, String detail, int code) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void rememberWorkingRoute(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void rememberDecoder(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void finishFailoverUnavailable(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void finishFailoverPlaying(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void heartbeatTick(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void checkLeaseNow(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void checkVideoTracksNow(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void restartPlatformDecoder(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void resetRecoveryAttempts(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void resetRecoveryState(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void resetAllSourceAuthorizationRefreshes(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void resetSourceAuthorizationRefreshes(LiveTvActivity a, String channelKey) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void bridgeShowChannelUnavailable(LiveTvActivity a, String reason) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static boolean bridgeSwitchToCompatibility(LiveTvActivity a, String reason) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static boolean fallbackOriginalTransportFor(LiveTvActivity a, String reason) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static boolean fallbackManagedTsFor(LiveTvActivity a, int httpStatus) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static boolean recoverOriginalHlsAfterFormat2(LiveTvActivity a, int httpStatus) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static boolean recoverEstablishedAuthorization2(LiveTvActivity a, int httpStatus) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static boolean recoverFromNetworkFailure(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static boolean catchUpLiveWindowNow(LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static boolean isRecoverablePlayerError(LiveTvActivity a, PlaybackException error) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static boolean isVideoSurfaceStalled(LiveTvActivity a, long now, boolean videoChanged) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static boolean handlePlaybackStall(LiveTvActivity a, long now, boolean videoChanged) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void handleHttp458Now(LiveTvActivity a, String reason) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void handleProviderFailureWithArray(LiveTvActivity a, String reason, int status, JSONArray triedDomains) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void handleProviderFailureRetry(int status, String reason, LiveTvActivity a) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void handleProviderFailureAt(LiveTvActivity a, int generation, IncidentRecord incident, int status, boolean retry) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void syncBufferWatchdog(LiveTvActivity a, PlaybackTimes watchdog) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void runFallbackManagedTs(int generation, LiveTvActivity a, boolean userInitiated) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void bridgeCheckLease(int generation, LiveTvActivity a, boolean force) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void onSourceMessage(LiveTvActivity a, LiveTvClient client, String message) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void heartbeatNow(LiveTvActivity a, int generation, PlaybackLease lease, boolean retry) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void handleLease(LiveTvActivity a, int generation, PlaybackLease lease, boolean retry) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void handoffToDvrWithLease(LiveTvActivity a, PlaybackLease lease, Channel channel, CountDownLatch latch) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static void runHandoffToDvr(LiveTvActivity a, PlaybackLease lease, Channel channel, CountDownLatch latch) {
        throw new UnsupportedOperationException(NOT_YET);
    }

}
