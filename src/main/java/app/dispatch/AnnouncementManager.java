/*
 * Shows server-supplied announcements as dialogs over two particular activities, which it tracks
 * through activity lifecycle callbacks. fetchAnnouncement POSTs JSON to one of two hosts, prefers
 * whichever answered last, and reuses that host for media URLs. showNextPending consumes the list
 * held in pendingAnnouncements and shows the first entry that passes the id, view-count and
 * cooldown checks kept in SharedPreferences. That entry is rendered either in a restricted WebView
 * dialog or in a plain text dialog built from views. currentActivity, currentDialog and
 * shownAnnouncement are shared by these methods and by the dialogs' dismiss listeners.
 */
package app.dispatch;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravemex.protobuf.StringUtils;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okhttp3.Call;

import okhttp3.Request;

import app.check.InsetsPaddingListener;
import app.control.InstallationId;
import app.language.AppLanguage;
import app.updater.UpdateLifecycleTracker;
import device.TvUtils;
import onboarding.Onboarding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.fenreren.android.FenreRenApplication;
import tv.fenreren.android.R;
import tv.fenreren.android.ui.PosterLoader;
import tv.fenreren.android.ui.WebViewWarmup;

public final class AnnouncementManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Base URLs that fetchAnnouncement alternates between; index 0 is also the host whose media
     * URLs get rewritten to activeBaseUrl.
     */
    public static final String[] apiHosts = {"https://announcements-primary.example", "https://announcements-backup.example"};
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    /**
     * Static handle to a manager; nothing in this class assigns it.
     */
    public static AnnouncementManager instance;
    public final FenreRenApplication application;
    public final SharedPreferences preferences;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final OkHttpClient httpClient;
    public final RefreshTask refreshTask = new RefreshTask(this, 1);
    public final WindowFocusListener focusListener = new WindowFocusListener(this);
    /**
     * Set only when one of the two accepted activity classes resumes, and cleared when that same
     * activity pauses or is destroyed; canShow and both dialog builders require it.
     */
    public Activity currentActivity;
    /**
     * The dialog now on screen, or null; showNextPending will not open a second one while this is
     * set.
     */
    public Dialog currentDialog;
    /**
     * The announcement behind currentDialog; layoutDialog reads its size percentages and openLink
     * reports events against it.
     */
    public JSONObject shownAnnouncement;
    public View decorView;
    public boolean enabled;
    public boolean fetching;
    /**
     * Starts at -60_000, and showNextPending writes the same value back when the selected language
     * no longer matches.
     */
    public long lastFetchTime = -60_000;
    public String language;
    public JSONArray pendingAnnouncements;
    /**
     * Updated only after a host returns a parsed JSON body, so later requests, media URLs and the
     * WebView base URL follow the host that last worked.
     */
    public String activeBaseUrl = apiHosts[0];
    public String deviceId;

    public AnnouncementManager(FenreRenApplication application) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // Short connect, read and write limits keep a dead host from stalling the request long
        // before the fallback host is tried.
        builder.connectTimeout(8L, TimeUnit.SECONDS);
        builder.readTimeout(12L, unit);
        builder.writeTimeout(18L, unit);
        // OkHttp's own silent retry is turned off; the two-host loop in fetchAnnouncement is the
        // only retry.
        builder.retryOnConnectionFailure(false);
        httpClient = new OkHttpClient(builder);
        this.application = application;
        preferences = application.getSharedPreferences("announcements_v1", Context.MODE_PRIVATE);
        application.registerComponentCallbacks(new ConfigChangeListener(this));
    }

    /**
     * The ampersand is replaced first so that the entities added by the later replacements are not
     * escaped a second time; for example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
     */
    public static String escapeHtml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * True only when announcements are enabled, the tracked activity is alive and holds window
     * focus, a language has been chosen, and any update tracker reports ready. A missing tracker
     * counts as ready.
     */
    public final boolean canShow() {
        UpdateLifecycleTracker update = UpdateLifecycleTracker.current;
        return enabled && currentActivity != null && !currentActivity.isFinishing() && !currentActivity.isDestroyed() && currentActivity.hasWindowFocus() && AppLanguage.isLanguageSelected(application) && (update == null || update.ready);
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(12) is
     * round(33.0) = 33.
     */
    public final int dp(int value) {
        return Math.round(value * application.getResources().getDisplayMetrics().density);
    }

    /**
     * POSTs the JSON body to path under /announcements/api/v1/ and parses the reply as a
     * JSONObject. Any failure on the first host, including a non-2xx status, a null body, an
     * oversized body or bad JSON, moves on to the second host. If both fail, the second host's
     * error is thrown.
     */
    public final JSONObject fetchAnnouncement(String path, JSONObject body) throws Exception {
        // The host that answered last is tried first, then the other one.
        String primaryBaseUrl = activeBaseUrl;
        String fallbackBaseUrl = primaryBaseUrl.equals(apiHosts[0]) ? apiHosts[1] : apiHosts[0];
        Exception lastError = null;
        for (String baseUrl : new String[]{primaryBaseUrl, fallbackBaseUrl}) {
            try {
                Request.Builder request = new Request.Builder();
                request.url(baseUrl + "/announcements/api/v1/" + path);
                request.header("User-Agent", "Example-Android-Announcements/1");
                request.method("POST", RequestBody.create(body.toString(), MediaType.parse("application/json")));
                // try-with-resources closes the Response, which releases the connection on success
                // and on every error thrown inside the block.
                try (Response response = ((Call) httpClient.newCall(request.build())).execute()) {
                    ResponseBody responseBody = response.body();
                    if (!response.isSuccessful() || responseBody == null) throw new IOException("Announcement HTTP " + response.code());
                    // contentLength is -1 when the length is unknown, so this check only rejects
                    // bodies that declare a size over 1 MiB up front; the streaming check below
                    // covers the rest.
                    if (responseBody.contentLength() > 1024 * 1024) throw new IOException("Announcement response too large");
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    InputStream input = responseBody.byteStream(); while ((read = input.read(buffer)) != -1) {
                        // Counts the bytes read so far, so a body without a declared length is
                        // still cut off at 1 MiB, for example at the read that would push
                        // 1,048,000 bytes past 1,048,576.
                        if (content.size() + read > 1024 * 1024) throw new IOException("Announcement response too large");
                        content.write(buffer, 0, read);
                    }
                    JSONObject value = new JSONObject(content.toString("UTF-8"));
                    // The host is recorded only after parsing succeeds, so a host that returns
                    // malformed JSON is not preferred next time.
                    activeBaseUrl = baseUrl;
                    return value;
                }
            } catch (Exception error) {
                lastError = error;
            }
        }
        throw lastError != null ? lastError : new IOException("No announcement endpoint");
    }

    /**
     * Moves the single shared focus listener from the previous decor view to the new activity's
     * decor view; passing null only detaches it. The isAlive check is needed because calling a
     * dead ViewTreeObserver throws IllegalStateException.
     */
    public final void attachFocusListener(Activity activity) {
        if (decorView != null && decorView.getViewTreeObserver().isAlive()) decorView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        decorView = activity == null ? null : activity.getWindow().getDecorView();
        if (decorView != null) decorView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
    }

    /**
     * Builds the D-pad friendly button used for every action: a light green fill with dark text
     * when focused or pressed, and a slate fill with white text otherwise.
     */
    public final Button createButton(Activity activity, String label) {
        Button button = new Button(activity);
        button.setId(View.generateViewId());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setMinHeight(dp(48));
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        // A ColorStateList uses the first matching entry, so the empty default state set has to
        // come last.
        int[][] states = {new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_pressed}, new int[0]};
        int[] text = {Color.rgb(18, 27, 12), Color.rgb(18, 27, 12), Color.WHITE};
        button.setTextColor(new ColorStateList(states, text));
        StateListDrawable background = new StateListDrawable();
        // A 0 entry stands for the default case; the loop turns it into an empty state set, which
        // is added last so that focused and pressed take precedence.
        int[] stateSet = {android.R.attr.state_focused, android.R.attr.state_pressed, 0};
        for (int state : stateSet) {
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(10));
            boolean selected = state != 0;
            shape.setColor(selected ? Color.rgb(196, 255, 96) : Color.rgb(48, 65, 77));
            shape.setStroke(dp(2), selected ? Color.WHITE : Color.rgb(90, 113, 125));
            background.addState(selected ? new int[]{state} : new int[0], shape);
        }
        button.setBackground(background);
        return button;
    }

    /**
     * Sizes the dialog window from the activity's visible frame and the announcement's
     * width_percent and height_percent. Phone example, 1080x2000 frame at density 2.75: margin 33,
     * available width 1014, preferred 993, so width is 993. Preferred height is 1700, which fits
     * within 1934.
     */
    public final void layoutDialog() {
        if (currentDialog == null || currentActivity == null || shownAnnouncement == null) return;
        Window window = currentDialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawableResource(android.R.color.transparent);
        Rect visibleFrame = new Rect();
        currentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        // A frame with no area, which is possible before the activity is laid out, falls back to
        // the full display size so that the sizes below stay positive.
        if (visibleFrame.width() <= 0 || visibleFrame.height() <= 0) {
            DisplayMetrics metrics = currentActivity.getResources().getDisplayMetrics();
            visibleFrame.set(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        boolean television = (currentActivity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        // On TV the margin is the larger of 24dp and one twentieth of the shorter side. At
        // 1920x1080 and density 2 that is max(48, 54) = 54; on other devices it is a flat 12dp.
        int margin = television ? Math.max(dp(24), Math.min(visibleFrame.width(), visibleFrame.height()) / 20) : dp(12);
        int availableWidth = Math.max(1, visibleFrame.width() - margin * 2);
        int availableHeight = Math.max(1, visibleFrame.height() - margin * 2);
        int maximumWidth = dp(television ? 900 : 680);
        int preferredWidth = visibleFrame.width() * shownAnnouncement.optInt("width_percent", 92) / 100;
        // The preferred width is raised to at least 240dp, capped at 680dp (900dp on TV), then
        // capped by the space left inside the margins.
        int width = Math.min(availableWidth, Math.min(maximumWidth, Math.max(dp(240), preferredWidth)));
        int preferredHeight = visibleFrame.height() * shownAnnouncement.optInt("height_percent", 85) / 100;
        int height = Math.min(availableHeight, Math.max(dp(260), preferredHeight));
        window.setLayout(width, height);
        View actions = window.getDecorView().findViewWithTag("announcement_actions");
        if (actions != null) {
            ViewGroup.LayoutParams parameters = actions.getLayoutParams();
            // Action and artwork areas get at most a quarter of the dialog height, capped at 144dp
            // and 160dp. With a height of 1700 at density 2.75 the action area gets min(396, 425)
            // = 396.
            parameters.height = Math.min(dp(144), height / 4);
            actions.setLayoutParams(parameters);
        }
        View artwork = window.getDecorView().findViewWithTag("announcement_art");
        if (artwork != null) {
            ViewGroup.LayoutParams parameters = artwork.getLayoutParams();
            parameters.height = Math.min(dp(160), height / 4);
            artwork.setLayoutParams(parameters);
        }
    }

    /**
     * Opens the link only if it is https, has a host and carries no user info; anything else is
     * ignored without feedback. The accepted event is recorded before launching, so it is counted
     * even when no app can open the link.
     */
    public final void openLink(Activity activity, String link) {
        Uri uri = Uri.parse(link);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) return;
        try {
            trackEvent("accepted", shownAnnouncement);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception ignored) {
            // Duration 0 is Toast.LENGTH_SHORT.
            android.widget.Toast.makeText(activity, R.string.announcement_link_unavailable, 0).show();
        }
    }

    /**
     * The device id is worked out once and cached. ANDROID_ID is used unless it is null or shorter
     * than 8 characters, in which case the installation id is used.
     */
    public final JSONObject buildDeviceInfo() throws JSONException {
        if (deviceId == null) {
            String androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = androidId == null || androidId.length() < 8 ? InstallationId.getInstallationId(application) : androidId;
        }
        JSONObject device = new JSONObject().put("device_id", deviceId).put("package", application.getPackageName()).put("version", 146);
        return device.put("campaign", StringUtils.getCampaign(application)).put("language", AppLanguage.getSelectedLanguage(application));
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // Only the tracked activity matters. currentActivity is cleared before the dialog is
        // dismissed, so the plain dialog's dismiss listener sees a different activity and does not
        // schedule refreshTask again.
        if (currentActivity == activity) {
            attachFocusListener(null);
            currentActivity = null;
            mainHandler.removeCallbacks(refreshTask);
            if (currentDialog != null) currentDialog.dismiss();
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // Same teardown as onActivityDestroyed, because pausing takes away the window focus that
        // canShow needs.
        if (currentActivity == activity) {
            attachFocusListener(null);
            currentActivity = null;
            mainHandler.removeCallbacks(refreshTask);
            if (currentDialog != null) currentDialog.dismiss();
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        String name = activity.getClass().getName();
        // Only these two activity classes, matched by class name suffix, ever host announcements.
        if (name.endsWith(".MainActivity") || name.endsWith(".livetv.LiveTvActivity")) {
            currentActivity = activity;
            attachFocusListener(activity);
            // Removing before posting leaves at most one queued run of refreshTask when resumes
            // happen in quick succession.
            mainHandler.removeCallbacks(refreshTask);
            mainHandler.post(refreshTask);
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    /**
     * Builds the view-based dialog: close button, scrolling title, optional image and message, one
     * button per link found in the text, up to six configured buttons, then continue. The preview
     * flag is only passed on to the task posted after show.
     */
    public final void showAnnouncementDialog(JSONObject announcement, boolean preview) {
        Activity activity = currentActivity;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // A one-element array so the click lambdas can tell the dismiss listener that a button
        // closed the dialog rather than back, cancel or a lifecycle teardown.
        boolean[] dismissed = {false};
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(8), dp(12), dp(8));
        root.setBackgroundColor(Color.rgb(24, 33, 43));
        Button close = createButton(activity, activity.getString(R.string.announcement_close));
        close.setOnClickListener(view -> {
            dismissed[0] = true;
            trackEvent("dismissed", announcement);
            dialog.dismiss();
        });
        root.addView(close, new LinearLayout.LayoutParams(-1, -2));
        ScrollView textScroller = new ScrollView(activity);
        LinearLayout textContent = new LinearLayout(activity);
        textContent.setOrientation(LinearLayout.VERTICAL);
        textScroller.addView(textContent);
        root.addView(textScroller, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView title = new TextView(activity);
        title.setText(announcement.optString("title"));
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        textContent.addView(title);
        PosterLoader loader = new PosterLoader(activity);
        String imageUrl = announcement.optString("image_url");
        // Media on the first host is moved to whichever host answered last; with the backup
        // active, the first host's "/announcements/media/a.png" becomes the backup's
        // "/announcements/media/a.png".
        if (imageUrl.startsWith(apiHosts[0] + "/announcements/media/"))
            imageUrl = activeBaseUrl + imageUrl.substring(apiHosts[0].length());
        if (imageUrl.startsWith("https://")) {
            ImageView artwork = new ImageView(activity);
            artwork.setAdjustViewBounds(true);
            artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
            artwork.setTag("announcement_art");
            textContent.addView(artwork, new LinearLayout.LayoutParams(-1, -2));
            loader.load(artwork, imageUrl);
        }
        TextView message = new TextView(activity);
        message.setTextColor(Color.WHITE);
        message.setTextSize(18);
        // The message is HTML-escaped and its newlines become <br>. The html field is appended
        // after that with its style and script elements removed; the pattern is case-insensitive,
        // spans newlines and needs a closing tag of the same name.
        String text = escapeHtml(announcement.optString("message")).replace("\n", "<br>") + "<br>" + announcement.optString("html").replaceAll("(?is)<(style|script)\\b[^>]*>.*?</\\1\\s*>", "");
        SpannableString formattedText = new SpannableString(Html.fromHtml(text));
        // Links in the text become separate focusable buttons.
        LinkedHashMap<String, String> actions = new LinkedHashMap<>();
        for (URLSpan link : formattedText.getSpans(0, formattedText.length(), URLSpan.class)) {
            int start = formattedText.getSpanStart(link);
            int end = formattedText.getSpanEnd(link);
            // LinkedHashMap keeps first-seen order; if the same URL appears twice, it keeps its
            // first position but takes the label of the later link.
            actions.put(link.getURL(), formattedText.subSequence(start, end).toString());
            formattedText.removeSpan(link);
        }
        message.setText(formattedText);
        // The text is not focusable, so D-pad navigation moves only between the buttons.
        message.setFocusable(false);
        textContent.addView(message);
        for (Map.Entry<String, String> action : actions.entrySet()) {
            Button link = createButton(activity, action.getValue());
            link.setOnClickListener(view -> openLink(activity, action.getKey()));
            textContent.addView(link, new LinearLayout.LayoutParams(-1, -2));
        }
        JSONArray buttons = announcement.optJSONArray("buttons");
        if (buttons != null) {
            // At most the first six entries are read; entries that are not JSON objects are
            // skipped, and a missing label falls back to the generic open-link string.
            for (int index = 0; index < Math.min(6, buttons.length()); index++) {
                JSONObject item = buttons.optJSONObject(index);
                if (item == null) continue;
                Button link = createButton(activity, item.optString("label", activity.getString(R.string.announcement_open_link)));
                link.setOnClickListener(view -> openLink(activity, item.optString("url")));
                textContent.addView(link, new LinearLayout.LayoutParams(-1, -2));
            }
        }
        Button continueButton = createButton(activity, activity.getString(R.string.announcement_continue));
        continueButton.setOnClickListener(view -> {
            dismissed[0] = true;
            trackEvent("continued", announcement);
            dialog.dismiss();
        });
        root.addView(continueButton, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(root);
        // Both fields are set before show because layoutDialog returns early if either is null.
        currentDialog = dialog;
        shownAnnouncement = announcement;
        dialog.setOnDismissListener(finishedDialog -> {
            loader.close();
            // The fields are cleared only if this dialog is still the current one, so a newer
            // dialog that replaced it is left alone.
            if (currentDialog == dialog) {
                currentDialog = null;
                shownAnnouncement = null;
            }
            // A dismissal not made by close or continue, such as the back key, schedules
            // refreshTask again after one second, but only while the same activity is still
            // tracked.
            if (!dismissed[0] && currentActivity == activity) mainHandler.postDelayed(refreshTask, 1000);
        });
        try {
            dialog.show();
            trackEvent("shown", announcement);
            layoutDialog();
            // Close and continue point at each other for D-pad down, so focus wraps around between
            // the two ends of the dialog.
            close.setNextFocusDownId(continueButton.getId());
            continueButton.setNextFocusDownId(close.getId());
            continueButton.requestFocus();
            continueButton.post(new TaskRunnable(0, continueButton));
            root.post(new DialogShowingTask(this, dialog, activity, preview, announcement));
        } catch (WindowManager.BadTokenException ignored) {
            loader.close();
            currentDialog = null;
            shownAnnouncement = null;
        }
    }

    /**
     * Shows at most one announcement per call: the first entry that passes the checks ends the
     * loop through one of the return statements below.
     */
    public final void showNextPending() {
        if (pendingAnnouncements == null || currentDialog != null || !canShow()) return;
        JSONArray announcements = pendingAnnouncements;
        // The list is taken and cleared straight away, so a list is consumed once even when
        // nothing in it is shown.
        pendingAnnouncements = null;
        if (!AppLanguage.getSelectedLanguage(application).equals(language)) {
            // A list fetched for another language is dropped, and lastFetchTime goes back to its
            // initial value.
            lastFetchTime = -60_000;
            return;
        }
        for (int index = 0; index < announcements.length(); index++) {
            JSONObject announcement = announcements.optJSONObject(index);
            if (announcement == null) continue;
            try {
                String id = announcement.getString("id");
                // Ids must be exactly 24 lowercase hex characters, since the id becomes part of
                // the preferences key below.
                if (!id.matches("[a-f0-9]{24}")) continue;
                JSONObject state = new JSONObject(preferences.getString("item:" + id, "{}"));
                if (!state.optString("pending").isEmpty()) continue;
                // The higher of the locally stored count and the server's views figure is used.
                // With count 1 and max_views 3 the entry stays eligible; with the default
                // max_views of 1 it does not.
                int count = Math.max(state.optInt("count"), announcement.optInt("views"));
                if (count >= announcement.optInt("max_views", 1)) continue;
                // The cooldown applies only after at least one view. Example: cooldown_seconds
                // 3600 and a last view 30 minutes ago gives 1,800,000 < 3,600,000, so the entry is
                // skipped.
                if (count != 0 && System.currentTimeMillis() - state.optLong("at") < announcement.optLong("cooldown_seconds", 86_400) * 1000)
                    continue;
            } catch (Exception e) {
                // A missing id or unparsable stored state skips only this entry and does not stop
                // the loop.
                continue;
            }
            Context applicationContext = application;
            ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Without HTML content, on TV devices and on low-RAM devices the plain text dialog is used.
            if (announcement.optString("html").trim().isEmpty() || TvUtils.isTvDevice(applicationContext) || activityManager != null && activityManager.isLowRamDevice()) {
                showAnnouncementDialog(announcement, true);
                return;
            }
            Activity activity = currentActivity;
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            boolean[] dismissed = {false};
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back is allowed to cancel, but a touch outside is not, so a stray tap cannot close
            // the dialog.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(12), dp(8), dp(12), dp(8));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.rgb(24, 33, 43));
            background.setCornerRadius(dp(18));
            root.setBackground(background);
            Button close = createButton(activity, activity.getString(R.string.announcement_close));
            close.setContentDescription(activity.getString(R.string.announcement_close_description));
            close.setOnClickListener(view -> {
                dismissed[0] = true;
                trackEvent("dismissed", announcement);
                dialog.dismiss();
            });
            root.addView(close, new LinearLayout.LayoutParams(-1, -2));
            WebView webView;
            try {
                webView = WebViewWarmup.createWebView(activity);
            } catch (RuntimeException | LinkageError ignored) {
                showAnnouncementDialog(announcement, true);
                return;
            }
            // Shared flags: loadFailed ends up choosing the preview argument of the plain
            // fallback, and fallbackStarted is passed to both the web view client and the fallback
            // task.
            boolean[] loadFailed = {false};
            boolean[] fallbackStarted = {false};
            WorkerTask restoreAndShowFallback = new WorkerTask(this, fallbackStarted, webView, dialog, 0);
            try {
                webView.setBackgroundColor(Color.rgb(24, 33, 43));
                WebSettings settings = webView.getSettings();
                // Scripts, file and content URIs, DOM storage, mixed content and new windows are
                // all turned off, so the announcement HTML renders as static content.
                settings.setJavaScriptEnabled(false);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                settings.setDomStorageEnabled(false);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                settings.setSupportMultipleWindows(false);
                root.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1));

                LinearLayout actionButtons = new LinearLayout(activity);
                actionButtons.setOrientation(LinearLayout.VERTICAL);
                JSONArray buttons = announcement.optJSONArray("buttons");
                if (buttons != null) {
                    for (int i = 0; i < Math.min(6, buttons.length()); i++) {
                        JSONObject button = buttons.optJSONObject(i);
                        if (button == null) {
                            continue;
                        }
                        Button action = createButton(activity, button.optString("label", activity.getString(R.string.announcement_open_link)));
                        action.setOnClickListener(view -> openLink(activity, button.optString("url")));
                        actionButtons.addView(action, new LinearLayout.LayoutParams(-1, -2));
                    }
                }
                if (actionButtons.getChildCount() > 0) {
                    ScrollView scroller = new ScrollView(activity);
                    scroller.setTag("announcement_actions");
                    scroller.addView(actionButtons);
                    // The action area grows by 48dp per button up to 144dp: two buttons get 96dp,
                    // while four would need 192dp and get 144dp. Its tag lets layoutDialog shrink
                    // it further.
                    root.addView(scroller, new LinearLayout.LayoutParams(-1, Math.min(dp(144), actionButtons.getChildCount() * dp(48))));
                }
                Button continueButton = createButton(activity, activity.getString(R.string.announcement_continue));
                continueButton.setOnClickListener(view -> {
                    dismissed[0] = true;
                    trackEvent("continued", announcement);
                    dialog.dismiss();
                });
                root.addView(continueButton, new LinearLayout.LayoutParams(-1, -2));

                long[] lastTouch = {0};
                // lastTouch is a one-element array shared between the touch listener and the web
                // view client, which both receive it.
                webView.setOnTouchListener(new TouchTimeListener(lastTouch));
                webView.setWebViewClient(new AnnouncementWebViewClient(this, activity, lastTouch, fallbackStarted, loadFailed, dialog, announcement, restoreAndShowFallback));
                dialog.setContentView(root);
                currentDialog = dialog;
                dialog.setOnDismissListener(new DismissTask(this, dismissed, announcement, activity, restoreAndShowFallback, 0));
                shownAnnouncement = announcement;
                try {
                    dialog.show();
                    trackEvent("shown", announcement);
                } catch (WindowManager.BadTokenException ignored) {
                    restoreAndShowFallback.run();
                    return;
                }
                layoutDialog();
                String imageUrl = announcement.optString("image_url");
                if (imageUrl.startsWith(apiHosts[0] + "/announcements/media/")) {
                    imageUrl = activeBaseUrl + imageUrl.substring(apiHosts[0].length());
                }
                String language = announcement.optString("language", "en");
                // Any value that is not a two- or three-letter code with an optional region, such
                // as "pt-BR", becomes "en", so it cannot break out of the lang attribute.
                if (!language.matches("[A-Za-z]{2,3}(?:-[A-Za-z]{2,4})?")) {
                    language = "en";
                }
                // The value must equal one of these codes exactly, so "ar" is right-to-left while
                // "ar-EG" stays left-to-right.
                String direction = language.matches("ar|fa|he|ur") ? "rtl" : "ltr";
                // The content security policy blocks everything except https or data images and
                // inline styles. Title, message and image URL are escaped, while the html field
                // goes in as given. The trailing style block comes after that content and uses
                // !important, so image and paragraph sizing still apply.
                String html = "<!doctype html><html lang='" + language + "' dir='" + direction + "'><head><meta name='viewport' content='width=device-width,initial-scale=1'><meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; img-src https: data:; style-src 'unsafe-inline'; base-uri 'none'; form-action 'none';\"><style>body{font:18px/1.5 sans-serif;color:#edf2f7;background:#18212b;margin:12px;overflow-wrap:anywhere}img{max-width:100%;height:auto}a{color:#7cebd1}pre{white-space:pre-wrap}</style></head><body><h2>" + escapeHtml(announcement.optString("title")) + "</h2>" +
                        (imageUrl.startsWith("https://") ? "<img alt='' src='" + escapeHtml(imageUrl) + "'>" : "") +
                        "<p style='white-space:pre-wrap'>" + escapeHtml(announcement.optString("message")) + "</p>" +
                        announcement.optString("html") +
                        "<style>body>img{max-height:24vh!important;width:auto!important;max-width:100%!important;object-fit:contain!important}body>p{margin:12px auto!important;padding:0 8px!important}body>h2{font-size:clamp(18px,4vw,24px)}@media(max-height:300px){body>img{max-height:64px!important}body>p{margin:8px auto!important}}</style></body></html>";
                // The base URL puts relative references in the announcement HTML under the active
                // host's /announcements/ path.
                webView.loadDataWithBaseURL(activeBaseUrl + "/announcements/", html, "text/html", "UTF-8", null);
                close.setNextFocusDownId(continueButton.getId());
                continueButton.setNextFocusDownId(close.getId());
                continueButton.requestFocus();
                continueButton.post(new TaskRunnable(0, continueButton));
                // The WebView dialog is in place, so this call ends without looking at further
                // entries.
                return;
            } catch (RuntimeException | LinkageError ignored) {
                // The listener is removed before dismissing, so tearing down a half-built dialog
                // does not run the normal dismiss handling.
                dialog.setOnDismissListener(null);
                if (dialog.isShowing()) dialog.dismiss();
            }
            restoreAndShowFallback.run();
            if (currentActivity == activity && !activity.isFinishing() && !activity.isDestroyed()) {
                // The plain dialog is shown only if the same activity is still tracked and alive,
                // and preview is false when the shared loadFailed flag was set.
                showAnnouncementDialog(announcement, !loadFailed[0]);
            }
            return;
        }
    }

    /**
     * A null announcement is ignored, and each event is labelled "notice_" followed by the id, or
     * only "notice_" when the id is missing.
     */
    public static void trackEvent(String event, JSONObject announcement) {
        if (announcement == null) return;
        Onboarding.recordEvent("announcement", event, "notice_" + announcement.optString("id"), null);
    }
}
