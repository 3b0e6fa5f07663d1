/*
 * Builds a control layer over a media3 PlayerView: a top-left row of three focusable buttons
 * (subtitles, quality, video size) and a separate SubtitleView for externally loaded cues, both
 * added to the host container. The on/off flag and language, kept in a private SharedPreferences
 * file, decide together with the loaded external cues whether the player's own text tracks stay
 * enabled. Searches and cue handling run on a single-thread executor. Each search takes a fresh
 * requestId and copies imdbId, season, episode and language, and close() bumps that id, sets
 * closed and shuts the executor down. Menus are AlertDialogs built from parallel label and action
 * lists, with one dialog held at a time, and the PlayerView's built-in subtitle view is hidden
 * again whenever the player, the view or the tracks change.
 */
package tv.fenreren.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import app.control.ProxyRequests;
import app.diagnostics.DiagnosticsManager;
import app.foreground.InitializationTask;
import app.proxy.CatalogueException;
import app.proxy.HttpStatusException2;
import app.proxy.ProxyException;
import app.proxy.ProxyUtils;
import app.updater.UpdateDownloader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import tv.fenreren.android.R;

/**
 * Player overlay with subtitle, quality and video size options.
 */
public final class NativeSubtitleController implements AutoCloseable {
    public final Activity activity;
    public final SubtitleView subtitleView;
    /**
     * Pending work is cancelled before each new search, and the client is closed in close().
     */
    public final OpenSubtitlesClient taskRunner =
            new OpenSubtitlesClient();
    public final LinearLayout optionsBar;
    public final SubtitleResumeCache store;
    /**
     * Holds the "enabled" flag and the chosen "language"; applyCues writes both, and the enabling
     * branch of toggleCaptions writes "enabled".
     */
    public final SharedPreferences prefs;
    public final VideoPlayerView container;
    public final Button subtitlesButton;
    public final Button qualityButton;
    public final Button sizeButton;

    /**
     * Registered on the container at the end of construction and removed first in close().
     */
    public final LayoutChangeListener layoutListener = new LayoutChangeListener(1, this);
    public PlayerView playerView;
    public final PlayerSupplier playerHolder;
    public Player player;
    /**
     * A single thread, so searches and cue tasks run one at a time in submission order; close()
     * shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler; updateTask is posted here by the constructor, and close() removes every
     * pending callback.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The one dialog currently held; showErrorDialog, showChoiceDialog and showLoadingDialog each
     * dismiss the previous one before replacing it.
     */
    public AlertDialog dialog;

    /**
     * External cues currently applied. A non-empty list keeps the player's own text tracks
     * disabled in applyTrackSelection and unlocks the source and timing entries of the subtitle
     * menu.
     */
    public List cues = java.util.Collections.emptyList();
    /**
     * Must match "tt" plus 7 to 10 digits (for example tt1234567, but not tt123) before an online
     * search runs or its menu entries appear.
     */
    public String imdbId = "";
    public String sourceName = "";
    public String timingNote = "";
    public String language;
    /**
     * reservedWidth is subtracted, in pixels, from the space updateLayout gives the options row.
     */
    public int episode, season, reservedWidth;
    /**
     * Reset to 0 each time new cues are applied; the timing menu shows it in seconds.
     */
    public long timingOffsetMs;
    /**
     * User-level off switch; together with non-empty cues it disables the player's text track
     * type.
     */
    public boolean disabled;
    /** True while the player's own cues are held back (e.g. during a seek). */
    public boolean subtitlesPaused;
    /**
     * Volatile so that threads other than the main one see the latest value; each search and
     * close() increment it, so an id captured by an older task no longer equals the field.
     */
    public volatile int requestId;
    public boolean closed, pendingRefresh, fullscreen;
    public PlayerTask pendingLoad;
    public PlayerConsumer subtitleSettings;
    public final PlayerEventListener playerListener = new PlayerEventListener(0, this);
    public final PlayerTickTask updateTask = new PlayerTickTask(this, 0);

    public NativeSubtitleController(Activity activity, VideoPlayerView container,
                             PlayerView playerView, PlayerSupplier playerHolder) {
        this.store = new SubtitleResumeCache(activity);
        this.activity = activity;
        this.container = container;
        this.playerView = playerView;
        this.playerHolder = playerHolder;
        // Private preference file shared by every controller instance created from the same
        // context.
        prefs = activity.getSharedPreferences("vod_subtitles_v2", Context.MODE_PRIVATE);
        // A saved language wins; otherwise a subtitle language code derived from the device locale
        // is used.
        language = prefs.getString("language",
                OpenSubtitlesClient.toSubtitleLanguageCode(
                        activity.getResources().getConfiguration().locale));
        // Only an explicitly stored false disables subtitles. With no stored key, disabled starts
        // false, although auto-search in syncPlayer still waits for a stored true.
        disabled = prefs.contains("enabled") && !prefs.getBoolean("enabled", false);

        subtitleView = new SubtitleView(activity, null);
        // The overlay and the PlayerView's subtitle view get the same text size (0.04) and bottom
        // padding (0.035) fractions, so captions from either source sit at the same size and
        // height.
        subtitleView.setFractionalTextSize(0.04f);
        // Embedded styles and font sizes are ignored so that the fixed caption style below applies
        // to every source.
        subtitleView.setApplyEmbeddedStyles(false);
        subtitleView.setApplyEmbeddedFontSizes(false);
        subtitleView.setBottomPaddingFraction(0.035f);
        // Arguments follow CaptionStyleCompat's order: foreground colour, background colour,
        // window colour, edge type, edge colour and typeface; a null typeface keeps the default
        // font.
        subtitleView.setStyle(new CaptionStyleCompat(
                0xFFFFFFFF,
                0x99000000,
                0,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                0xFF000000,
                null));
        // The caption overlay is excluded from accessibility traversal.
        subtitleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // -1 is MATCH_PARENT, so the overlay covers the whole container.
        container.addView(subtitleView, new FrameLayout.LayoutParams(-1, -1));
        if (this.playerView.getSubtitleView() != null) {
            this.playerView.getSubtitleView().setBottomPaddingFraction(0.035f);
            this.playerView.getSubtitleView().setFractionalTextSize(0.04f);
            this.playerView.getSubtitleView().setApplyEmbeddedFontSizes(false);
        }
        // The player's own subtitle button is hidden; subtitle choices go through the options row
        // instead.
        this.playerView.setShowSubtitleButton(false);

        subtitlesButton = new Button(activity);
        subtitlesButton.setText(R.string.tv_subtitles);
        subtitlesButton.setContentDescription(activity.getString(R.string.tv_subtitles));
        subtitlesButton.setTag("native-subtitles");
        subtitlesButton.setFocusable(true);
        subtitlesButton.setFocusableInTouchMode(false);
        int colorTextPrimary = ThemeUtils.colorTextPrimary;
        subtitlesButton.setTextColor(colorTextPrimary);
        subtitlesButton.setBackground(ThemeUtils.createRoundedDrawable(
                0xDD20313B, 10f, activity));
        subtitlesButton.setOnClickListener(new QualityClickListener(this, 0));

        optionsBar = new LinearLayout(activity);
        optionsBar.setOrientation(LinearLayout.HORIZONTAL);
        optionsBar.setTag("native-player-options");
        // Width 0 with weights 174, 110 and 100 splits the row by weight. For example, 768 px left
        // after margins gives the subtitles button 768 × 174 / 384 = 348 px.
        optionsBar.addView(subtitlesButton, new LinearLayout.LayoutParams(0,
                ThemeUtils.dpToPx(activity, 48), 174));
        qualityButton = new Button(activity);
        qualityButton.setText(R.string.player_quality);
        qualityButton.setContentDescription(activity.getString(R.string.player_quality));
        qualityButton.setTag("native-quality");
        qualityButton.setFocusable(true);
        qualityButton.setFocusableInTouchMode(false);
        qualityButton.setTextColor(colorTextPrimary);
        qualityButton.setBackground(ThemeUtils.createRoundedDrawable(
                0xDD20313B, 10f, activity));
        qualityButton.setOnClickListener(new QualityClickListener(this, 1));
        var optionsParams = new LinearLayout.LayoutParams(0,
                ThemeUtils.dpToPx(activity, 48), 110);
        optionsParams.setMarginStart(ThemeUtils.dpToPx(activity, 8));
        optionsBar.addView(qualityButton, optionsParams);
        sizeButton = new Button(activity);
        sizeButton.setTag("native-video-size");
        sizeButton.setFocusable(true);
        sizeButton.setFocusableInTouchMode(false);
        sizeButton.setTextColor(colorTextPrimary);
        sizeButton.setBackground(ThemeUtils.createRoundedDrawable(
                0xDD20313B, 10f, activity));
        var sizeParams = new LinearLayout.LayoutParams(0,
                ThemeUtils.dpToPx(activity, 48), 100);
        sizeParams.setMarginStart(ThemeUtils.dpToPx(activity, 8));
        optionsBar.addView(sizeButton, sizeParams);
        sizeButton.setOnClickListener(new ActionClickListener(1, this, activity));
        sizeButton.setOnFocusChangeListener(new FocusHighlightListener(this, activity, 0));
        // ZOOM resize mode shows the "fill" label; every other resize mode shows "fit".
        updateSizeLabel(this.playerView.getResizeMode()
                == androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        // Keep labels on a single line and let them shrink to fit.
        for (android.widget.Button button : new android.widget.Button[]{subtitlesButton, qualityButton, sizeButton}) {
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setPadding(ThemeUtils.dpToPx(activity, 4), 0,
                    ThemeUtils.dpToPx(activity, 4), 0);
            button.setSingleLine(true);
            button.setTextSize(14f);
            // Uniform text autosizing (10 to 14 sp) needs API 26 (O); older devices keep the fixed
            // 14 sp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                button.setAutoSizeTextTypeUniformWithConfiguration(10, 14, 1, TypedValue.COMPLEX_UNIT_SP);
            }
        }
        // Initial size is 400 dp by 48 dp at the top-left with 8 dp margins; updateLayout later
        // narrows the width and shifts the row away from display cutouts.
        var params = new FrameLayout.LayoutParams(ThemeUtils.dpToPx(activity, 400),
                ThemeUtils.dpToPx(activity, 48), Gravity.TOP | Gravity.LEFT);
        params.setMargins(ThemeUtils.dpToPx(activity, 8), ThemeUtils.dpToPx(activity, 8), 0, 0);
        container.addView(optionsBar, params);
        container.addOnLayoutChangeListener(layoutListener);
        // Explicit D-pad focus order between the option buttons.
        subtitlesButton.setId(android.view.View.generateViewId());
        qualityButton.setId(android.view.View.generateViewId());
        subtitlesButton.setNextFocusRightId(qualityButton.getId());
        qualityButton.setNextFocusLeftId(subtitlesButton.getId());
        sizeButton.setId(android.view.View.generateViewId());
        qualityButton.setNextFocusRightId(sizeButton.getId());
        sizeButton.setNextFocusLeftId(qualityButton.getId());
        qualityButton.setOnFocusChangeListener(new FocusHighlightListener(this, activity, 1));
        sizeButton.setOnKeyListener(new DpadDownKeyListener(this, 0));
        qualityButton.setOnKeyListener(new DpadDownKeyListener(this, 1));
        subtitlesButton.setOnFocusChangeListener(new FocusHighlightListener(this, activity, 2));
        subtitlesButton.setOnKeyListener(new DpadDownKeyListener(this, 2));
        // attachPlayerView installs the controller-visibility callback and hides the built-in
        // subtitles, syncPlayer then binds the current player, and the periodic task is posted
        // last on the main thread.
        attachPlayerView(this.playerView); syncPlayer(); handler.post(updateTask);
    }

    public final void syncPlayer() {
        // The player is re-read from the holder each time, so a replaced player instance is
        // detected by reference comparison.
        Player latest = playerHolder.player.player;
        boolean changed = player != latest;
        // The listener moves from the old instance to the new one, so a released or replaced
        // player keeps no callback into this controller.
        if (changed) {
            PlayerEventListener removePlayerListener = playerListener;
            if (player != null) player.removeListener(removePlayerListener);
            player = latest;
            if (latest != null) latest.addListener(removePlayerListener);
        }
        hideSubtitleView();
        // A changed player gets its text overrides cleared and the preferred language reapplied;
        // an unchanged one only has the disabled state enforced again.
        applyTrackSelection(latest, changed);
        // Auto-search runs only for a newly bound player with no external cues, no dialog showing,
        // a stored enabled=true and a valid IMDb id.
        if (changed && latest != null && cues.isEmpty()) {
            var shown = dialog;
            if ((shown == null || !shown.isShowing())
                    && prefs.getBoolean("enabled", false)
                    && imdbId.matches("tt[0-9]{7,10}")) startAutoSearch();
        }
    }

    public final void applyTrackSelection(Player target, boolean replaceLanguage) {
        if (target == null) return;
        // Starts from the player's current parameters, so settings for other track types are kept.
        TrackSelectionParameters.Builder builder = target.getTrackSelectionParameters().buildUpon();
        // Clearing text overrides drops a previously picked embedded track. The preferred language
        // is set only when the user has turned subtitles on.
        if (replaceLanguage) { builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
            if (prefs.getBoolean("enabled", false)) builder.setPreferredTextLanguage(language); }
        // Text tracks are disabled when the user turned subtitles off or when external cues are
        // loaded, so embedded and external captions are not both shown.
        target.setTrackSelectionParameters(builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, disabled || !cues.isEmpty()).build());
    }

    public final void updateLayout() {
        var host = container;
        int availableWidth = host.getWidth();
        // Nothing to place until the host has been measured.
        if (availableWidth <= 0) return;
        boolean stretch = fullscreen;
        Activity activity = this.activity;
        Rect insets = UpdateDownloader.getDisplayCutoutRect(
                activity, stretch);
        // Fit the options row inside the cutout-safe area, leaving reservedWidth free.
        int margin = ThemeUtils.dpToPx(activity, 8);
        // Width is the smaller of 400 dp and the free space. For example, at density 2 with a 1280
        // px host, 300 px reserved and no cutout insets: 1280 − 32 − 300 = 948, so 800 px is used;
        // a 900 px host gives 568 px.
        int desired = Math.min(ThemeUtils.dpToPx(activity, 400),
                Math.max(0, availableWidth - ThemeUtils.dpToPx(activity, 16) - reservedWidth
                        - insets.left - insets.right));
        var bar = optionsBar;
        var params = (FrameLayout.LayoutParams) bar.getLayoutParams();
        int left = margin + insets.left;
        int top = margin + insets.top;
        // Layout params are replaced only when a value differs, so repeated calls with the same
        // geometry request no new layout.
        if (params.width != desired || params.leftMargin != left || params.topMargin != top) {
            params.width = desired; params.leftMargin = left;
            params.topMargin = top; bar.setLayoutParams(params);
        }
        // The cutout insets pad the caption overlay, so text stays inside the safe area; the top
        // is left unpadded.
        subtitleView.setPadding(insets.left, 0, insets.right, insets.bottom);
    }

    public final void attachPlayerView(PlayerView view) {
        // Detach the controller listener from the previous view.
        var old = playerView; if (old != null) old.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) null);
        playerView = view; view.setShowSubtitleButton(false);
        // The new view's built-in subtitle view gets the same size and padding as the overlay
        // before being hidden.
        if (playerView.getSubtitleView() != null) {
            playerView.getSubtitleView().setBottomPaddingFraction(0.035f);
            playerView.getSubtitleView().setFractionalTextSize(0.04f);
            playerView.getSubtitleView().setApplyEmbeddedFontSizes(false);
        }
        // The listener is installed before the built-in subtitle view is hidden, and both happen
        // on every attach.
        playerView.setControllerVisibilityListener(new PlayerCallbacks(0, this)); hideSubtitleView();
    }

    public final void hideSubtitleView() {
        // PlayerView may have no subtitle view, so it is hidden only when present.
        if (playerView.getSubtitleView() != null) {
            playerView.getSubtitleView().setVisibility(View.GONE);
        }
    }

    public final void updateSizeLabel(boolean fill) {
        // fill is true for the zoom resize mode, which picks the fill label and description; false
        // picks fit.
        int label = fill ? R.string.vod_size_fill : R.string.vod_size_fit;
        var button = sizeButton;
        button.setText(label);
        button.setContentDescription(activity.getString(fill
                ? R.string.vod_size_fill_description : R.string.vod_size_fit_description));
    }

    /** Shows the subtitle menu: embedded tracks, external search and timing. */
    public final void showSubtitleMenu() {
        // After close() no new dialog is built.
        if (closed) return;
        // Labels and actions are appended in pairs, so each label's position matches its action's
        // position.
        ArrayList labels = new ArrayList();
        ArrayList actions = new ArrayList();
        var activity = this.activity;
        labels.add(activity.getString(R.string.tv_subtitle_off));
        // "Off" is always the first entry.
        actions.add(new OverlayMenuAction(this, 7));
        Player currentPlayer = playerHolder.player.player;
        if (currentPlayer != null) {
            for (Tracks.Group group : currentPlayer.getCurrentTracks().getGroups()) {
                // Only text groups are listed, and tracks the device cannot decode are skipped.
                if (group.getMediaTrackGroup().type == C.TRACK_TYPE_TEXT) {
                    for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                        if (!group.isTrackSupported(trackIndex)) continue;
                        Format format = group.getTrackFormat(trackIndex);
                        String label = format.label;
                        // Label fallback: the track's own label, then the display name of its
                        // language code, then the generic subtitles string.
                        if (label == null) label = format.language != null ? new Locale(format.language).getDisplayLanguage()
                                : activity.getString(R.string.tv_subtitles);
                        // A check mark prefixes each embedded track the player currently has
                        // selected.
                        labels.add((group.isTrackSelected(trackIndex) ? "✓ " : "") + label);
                        actions.add(new TrackSelectRunnable(this, group, trackIndex, 1));
                    }
                }
            }
        }
        // External subtitle search needs an IMDb id.
        if (imdbId.matches("tt[0-9]{7,10}")) {
            labels.add(activity.getString(R.string.native_sub_search)); actions.add(new OverlayMenuAction(this, 0));
            labels.add(activity.getString(R.string.tv_subtitle_language)); actions.add(new OverlayMenuAction(this, 1));
        }
        if (!cues.isEmpty()) {
            // The loaded external source is listed with a check mark, followed by the timing
            // entry; both appear only while cues are applied.
            labels.add("✓ " + sourceName); actions.add(new drataren.TaskRunner(15));
            labels.add(activity.getString(R.string.native_sub_timing)); actions.add(new OverlayMenuAction(this, 2));
        }
        // The title adds " · " and the source name only when a source is set.
        showChoiceDialog(activity.getString(R.string.tv_subtitles)
                + (sourceName.isEmpty() ? "" : " · " + sourceName), labels, actions);
    }

    public final void startAutoSearch() {
        // Pending client work is cancelled before the id is incremented, so any task captured
        // earlier holds an older id.
        taskRunner.cancelAll(); int requestId = ++this.requestId;
        var imdbId = this.imdbId;
        // Fields are copied on the main thread, so the queued task works from values fixed at
        // request time.
        var language = this.language; int season = this.season, episode = this.episode;
        // Mode 0 marks an automatic search; startManualSearch queues the same task with mode 1.
        executor.execute(new SetSourceTask(this, requestId, imdbId, season, episode, language, 0));
    }

    public final void startManualSearch() {
        // The loading dialog is shown before the task is queued and replaces any open menu.
        taskRunner.cancelAll(); showLoadingDialog();
        int requestId = ++this.requestId; var language = this.language; var imdbId = this.imdbId;
        int season = this.season, episode = this.episode;
        executor.execute(new SetSourceTask(this, requestId, imdbId, season, episode, language, 1));
    }

    public final void reportEvent(String event, Exception error, int cueCount) {
        try {
            var result = new JSONObject().put("operation", event)
                    .put("outcome", error == null ? "loaded" : "failed").put("imdb_id", imdbId)
                    .put("season", season).put("episode", episode).put("language", language)
                    .put("cue_count", cueCount).put("proxy_mode", ProxyUtils.mode);
            if (error != null) {
                // Checks run in order and the first match wins. For example, an SSLException
                // yields "tls", an InterruptedIOException such as a socket timeout yields
                // "timeout_or_cancelled", and an unmatched error yields "request_failed".
                result.put("reason", error instanceof ProxyException ? "service_restriction"
                                : error instanceof SSLException ? "tls"
                                : error instanceof java.io.InterruptedIOException ? "timeout_or_cancelled"
                                : error instanceof CatalogueException ? "invalid_captions" : "request_failed")
                        .put("error_type", error.getClass().getSimpleName());
                // The status code is added only for HTTP status failures.
                if (error instanceof HttpStatusException2)
                    result.put("http_status", ((HttpStatusException2) error).statusCode);
            }
            // Any exception while building or recording the event is swallowed, so diagnostics
            // never reach the caller.
            DiagnosticsManager.recordCriticalEvent("vod_subtitle", result);
        } catch (Exception ignored) {}
    }

    public final void applyCues(List cues, DownloadItem source) {
        // A null or empty list is ignored, which keeps any previously applied cues in place.
        if (closed || cues == null || cues.isEmpty()) return;
        disabled = false;
        var currentPlayer = playerHolder.player.player;
        // The player's text tracks are disabled and their overrides cleared at once, so the
        // embedded captions stop as the external cues take over.
        if (currentPlayer != null) currentPlayer.setTrackSelectionParameters(currentPlayer.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        // The overlay is cleared so that no cue from an earlier source remains on screen.
        subtitleView.setCues(java.util.Collections.emptyList());
        this.cues = cues;
        this.sourceName = source.name;
        // The cues, their source and the current title details are handed to a background task on
        // the single-thread executor.
        executor.execute(new InitializationTask(this, imdbId, season, episode, language, source, cues));
        // A new source starts with no timing offset and an empty timing note.
        timingOffsetMs = 0; timingNote = ""; reportEvent("apply", null, cues.size());
        // Persists enabled=true and the current language, so later sessions start with subtitles
        // on in this language.
        prefs.edit().putBoolean("enabled", true).putString("language", language).apply();
    }

    public final void showErrorDialog(Exception error, Runnable retry) {
        // Only one dialog exists at a time; the old one is dismissed before the new one is
        // created.
        if (dialog != null) { ProxyRequests.dismissQuietly(dialog); }
        // Proxy failures get a distinct message. The retry runnable goes to the positive button,
        // and the back button only closes the dialog.
        dialog = new android.app.AlertDialog.Builder(activity).setTitle(R.string.tv_subtitles)
                .setMessage(error instanceof ProxyException ? R.string.native_sub_service_unavailable
                        : R.string.native_sub_error)
                .setPositiveButton(R.string.native_sub_retry, new DialogClickAdapter(1, retry))
                .setNegativeButton(R.string.back, null).create(); dialog.show();
    }

    public final void showLanguageMenu() {
        // Keyed by display name in the UI locale, so entries come out in String order and locales
        // that share a display name collapse to one entry, with the last code put winning.
        TreeMap<String, String> choices = new TreeMap<>();
        var activity = this.activity;
        for (Locale locale : java.util.Locale.getAvailableLocales())
            if (!locale.getLanguage().isEmpty()) {
                String code = OpenSubtitlesClient.toSubtitleLanguageCode(locale);
                // The "pob" code gets " (Brasil)" appended, so it stays a separate entry from
                // plain Portuguese.
                choices.put(locale.getDisplayLanguage(activity.getResources().getConfiguration().locale)
                        + (code.equals("pob") ? " (Brasil)" : ""), code);
            }
        ArrayList labels = new ArrayList();
        ArrayList actions = new ArrayList();
        for (Map.Entry<String, String> e : choices.entrySet()) {
            // A check mark follows the language that matches the current setting.
            labels.add(e.getKey() + (e.getValue().equals(language) ? " ✓" : ""));
            actions.add(new DeferredPlayerAction(1, this, e));
        }
        showChoiceDialog(activity.getString(R.string.tv_subtitle_language), labels, actions);
    }

    public final void showTimingMenu() {
        var activity = this.activity;
        // Locale.ROOT keeps "." as the decimal separator. For example, −500 ms shows "-0.5 s" and
        // 1500 ms shows "+1.5 s".
        showChoiceDialog(activity.getString(R.string.native_sub_timing) + " · "
                        + String.format(java.util.Locale.ROOT, "%+.1f s", timingOffsetMs / 1000d),
                java.util.Arrays.asList(activity.getString(R.string.native_sub_earlier),
                        activity.getString(R.string.native_sub_later), activity.getString(R.string.native_sub_reset)),
                java.util.Arrays.asList(new OverlayMenuAction(this, 3),
                        new OverlayMenuAction(this, 4), new OverlayMenuAction(this, 5)));
    }

    public final void showChoiceDialog(String title, List labels, List actions) {
        if (closed) return;
        if (dialog != null) { ProxyRequests.dismissQuietly(dialog); }
        // The labels must be Strings, because they are copied into a String array and used as
        // CharSequence items.
        dialog = new android.app.AlertDialog.Builder(activity).setTitle(title)
                .setItems((CharSequence[]) labels.toArray(new String[0]), new DialogClickAdapter(0, actions))
                .setNegativeButton(R.string.back, null).create();
        // The list takes focus with the first item selected, so a D-pad user starts at the top.
        dialog.show(); dialog.getListView().requestFocus();
        dialog.getListView().setSelection(0);
    }

    public final void showLoadingDialog() {
        if (dialog != null) { ProxyRequests.dismissQuietly(dialog); }
        dialog = new android.app.AlertDialog.Builder(activity).setTitle(R.string.tv_subtitles)
                .setMessage(R.string.tv_subtitle_loading)
                .setNegativeButton(R.string.back, new DialogClickListener(this, 1)).create();
        dialog.setOnCancelListener(new DialogCancelListener(this));
        dialog.show();
    }

    /** Stops callbacks before releasing the executor or Android views. */
    @Override
    public final void close() {
        // Removing the layout listener and setting closed come first, and bumping requestId leaves
        // every in-flight task with a stale id.
        container.removeOnLayoutChangeListener(layoutListener); closed = true; requestId++;
        var currentPlayer = player;
        if (currentPlayer != null) { currentPlayer.removeListener(playerListener); player = null; }
        // shutdown() rejects new tasks but lets already queued ones run, and removing all handler
        // callbacks stops the posted periodic task.
        handler.removeCallbacksAndMessages(null); taskRunner.close(); executor.shutdown();
        if (dialog != null) { ProxyRequests.dismissQuietly(dialog); }
        // The views stay in the container; only the displayed cues are cleared.
        subtitleView.setCues(java.util.Collections.emptyList());
    }

    /** The remote's captions key: turns subtitles on or off. */
    public final void toggleCaptions() {
        if (closed) return;
        // When subtitles are on, the key runs the same menu action class with selector 8 and
        // returns.
        if (!disabled) {
            new OverlayMenuAction(this, 8).run();
            return;
        }
        disabled = false;
        // Turning on persists enabled=true, so track selection below also sets the preferred
        // language.
        prefs.edit().putBoolean("enabled", true).apply();
        // Passing true clears text overrides and reapplies the preferred language on the current
        // player.
        applyTrackSelection(playerHolder.player.player, true);
        // Without embedded text to show, online subtitles are looked up for the title.
        if (cues.isEmpty() && imdbId.matches("tt[0-9]{7,10}")) startAutoSearch();
    }

    /** The player's tracks changed: rebuilds the controller's track state. */
    public final void refreshTracks() {
        if (closed) return;
        // Passing false keeps the user's track overrides and only re-enforces whether text tracks
        // are disabled.
        applyTrackSelection(playerHolder.player.player, false);
        hideSubtitleView();
    }
}
