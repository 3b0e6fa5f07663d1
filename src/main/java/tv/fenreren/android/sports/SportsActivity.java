/*
 * Builds and runs a screen that lists one day's sports events as cards, with a row of sport chips,
 * status tabs, a team search box and a date stepper. onCreate builds the view tree from top to
 * bottom, restores any saved filters, and then calls refreshSportChips, updateDateLabel and
 * loadEvents(true) in that order. loadEvents hands the day and time zone to a DispatchTask on a
 * single-thread executor, tagged with a new requestCounter value, and applyFilters turns the
 * events array into the adapter's sorted, filtered list. Public fields hold the shared state
 * (events, sports, selectedSport, statusFilter, query, selectedDay), and the helper classes
 * constructed with this receive the activity. The render keys lastRenderKey and lastFilterKey skip
 * chip rebuilds that would change nothing and decide whether the list keeps its scroll position
 * and focus.
 */
package tv.fenreren.android.sports;

import tasks.ProxyRefreshTask;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.callbacks.ChannelPickerClickListener;
import app.callbacks.DispatchTask;
import app.callbacks.EditorActionHandler;
import app.callbacks.EventListAdapter;
import app.callbacks.FavoriteSportsStore;
import app.callbacks.FocusBackgroundListener;
import app.callbacks.FocusHighlightListener;
import app.callbacks.FocusHighlightListener2;
import app.callbacks.FocusStateListener;
import app.callbacks.InsetsPaddingListener;
import app.callbacks.LogoImageView;
import app.callbacks.RunnableClickListener;
import app.callbacks.SearchTextWatcher;
import app.callbacks.SportsActionTask;
import app.callbacks.SportsClickListener;
import app.catalog.SortComparator;
import app.control.PlayerUtils;
import app.layout.LayoutListener;
import app.proxy.ProxyTask2;
import device.TvUtils;
import tv.fenreren.android.ui.PosterLoader;
import tv.fenreren.android.ui.ThemeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SportsActivity extends Activity {
    public static final int DEFAULT_MODE = 0;

    /**
     * Loads submitted here run one at a time, in the order they were submitted. onDestroy shuts
     * the executor down, which is why loadEvents returns early once destroyed is set.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs the refresh task and the sport image retries on the UI thread. onDestroy calls
     * removeCallbacksAndMessages(null), which drops every pending post at once.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 15000 ms after each onResume and removed in onPause, so it is scheduled only while
     * the screen is in the foreground.
     */
    public final ProxyRefreshTask refreshTask = new ProxyRefreshTask(8, this);

    public LinearLayout root;
    public LinearLayout sportRow;
    public LinearLayout statusRow;
    public LinearLayout bottomRow;
    public FavoriteSportsStore favorites;
    public TextView dateLabel;
    public TextView statusText;
    public EditText searchField;
    /**
     * The text the cards are filtered by. It is saved and restored under the key "query" and is
     * applied word by word in applyFilters.
     */
    public String query = "";
    /**
     * Takes one of "all", "live", "upcoming" or "finished". A restored value outside that set
     * becomes "all", and applyFilters also treats any other value as "all".
     */
    public String statusFilter = "all";
    public ListView eventList;
    public EventListAdapter eventAdapter;
    public PosterLoader logoLoader;
    public PosterLoader sportImageLoader;
    /**
     * True when TvUtils reports a TV device. It selects the two-column index math in applyFilters,
     * the combined bottom row for the tabs and search box, and larger sizes throughout.
     */
    public boolean wideLayout;
    public boolean resumed;
    public boolean destroyed;
    /**
     * Set when a load is dispatched. While it is true, loadEvents(false) returns at once, but
     * loadEvents(true) still starts a new request.
     */
    public boolean loadInFlight;
    /**
     * Each load takes the next value as its id. onDestroy also increments it, so the id of the
     * last load issued no longer equals the current value.
     */
    public int requestCounter;
    /**
     * Holds the "query/sport/status" string from the last applyFilters call. An equal key means
     * the same filter, so the scroll position is kept. Setting it to "" forces the next render
     * back to the top.
     */
    public String lastFilterKey = "";
    /**
     * A signature of the last rendered chip row. refreshSportChips returns without touching any
     * views when the new signature matches.
     */
    public String lastRenderKey = "";
    /**
     * Refers to the same ListView as eventList. applyFilters walks up the focused view's parents
     * to this view to decide whether focus sits inside the list.
     */
    public ListView focusListView;
    /**
     * The id of the card to focus once it has been laid out. restoreFocus clears it only after the
     * card actually takes focus.
     */
    public String pendingFocusId;
    public JSONArray events = new JSONArray();
    public JSONArray sports = new JSONArray();
    public String selectedSport = "all";
    /**
     * shiftDay replaces this Calendar with a shifted clone instead of changing it in place, so a
     * rejected shift leaves the selected day untouched.
     */
    public Calendar selectedDay = Calendar.getInstance();

    /**
     * Builds one focusable event card: a header with the sport name and status, home and away team
     * columns around a center column for the headline, and a footer line. The card is tagged with
     * the event id so applyFilters and restoreFocus can find it. For example, a live event with
     * two channels that is not stale shows "Watch Now", a running score, the detail clock and the
     * footer "2 channels available  ›".
     */
    public static LinearLayout buildEventCard(SportsActivity activity, JSONObject event) {
        String status;
        LinearLayout card;
        status = event.optString("status");
        boolean live = status.equals("live");
        boolean stale = event.optBoolean("stale");
        boolean upcoming = status.equals("upcoming");
        JSONArray arr = event.optJSONArray("channels");
        // When the event has no "channels" array, the count is 0, which later selects the "Live"
        // headline and the "Channel coverage not confirmed" footer.
        int channelCount = arr == null ? 0 : arr.length();
        String format = activity.getScoreFormat(event);
        card = activity.createColumn();
        ThemeUtils.setPaddingDp(18, 16, card);
        card.setTag(event.optString("id"));
        card.setFocusable(true);
        card.setClickable(true);
        card.setBackground(activity.createCardBackground(event, false));
        LinearLayout sportRow = new LinearLayout(activity);
        // A width of 0 with weight 1 lets the sport name take all the free width, which pushes the
        // status label to the right edge.
        sportRow.addView(ThemeUtils.createTextView(activity, activity.getSportName(event), 11, ThemeUtils.colorTextSecondary), new LinearLayout.LayoutParams(0, -2, 1));
        sportRow.addView(ThemeUtils.createTextView(activity, live ? "● LIVE" : status.toUpperCase(Locale.US), 11, live ? ThemeUtils.colorAccent : ThemeUtils.colorTextSecondary));
        card.addView(sportRow);
        LinearLayout teams = new LinearLayout(activity);
        teams.setGravity(17);
        JSONObject home = event.optJSONObject("home");
        JSONObject away = event.optJSONObject("away");
        // Empty objects stand in for a missing team, so the later optString calls fall back to
        // their defaults, such as "—" for the score.
        if (home == null) home = new JSONObject();
        if (away == null) away = new JSONObject();
        teams.addView(activity.createTeamView(home, format.equals("cricket")), new LinearLayout.LayoutParams(0, ThemeUtils.dpToPx(activity, 132), 1));
        LinearLayout center = activity.createColumn();
        center.setGravity(17);
        // This is the final-result text. For "fight", it shows the winner's short name plus "
        // wins", or else the detail, which defaults to "Final". For "cricket", it shows "Final".
        // For every other format, it shows the home and away scores, for example "3 – 1", with "—"
        // for a missing score.
        String headline = format.equals("fight")
                ? (home.optBoolean("winner") ? home.optString("short") + " wins" :
                        away.optBoolean("winner") ? away.optString("short") + " wins" : event.optString("detail", "Final"))
                : format.equals("cricket") ? "Final"
                : home.optString("score", "—") + " – " + away.optString("score", "—");
        // Any status other than "final" replaces the text above. Live with channels and not stale
        // gives "Watch Now", any other live gives "Live", "upcoming" gives a two-line
        // "Upcoming\nEvent", and any other status string is shown as it is.
        if (!status.equals("final")) headline = live && channelCount > 0 && !stale ? "Watch Now" : live ? "Live" : status.equals("upcoming") ? "Upcoming\nEvent" : status;
        TextView mainScore = ThemeUtils.createBoldLabel(activity, headline, status.equals("final") ? 22 : 16);
        mainScore.setGravity(17);
        mainScore.setMaxLines(3);
        // On API 26 and later, the text auto-sizes from 11 to 20 in steps of 1, where unit 2 is
        // TypedValue.COMPLEX_UNIT_SP, so a long winner line still fits in three lines.
        if (Build.VERSION.SDK_INT >= 26) mainScore.setAutoSizeTextTypeUniformWithConfiguration(11, 20, 1, 2);
        mainScore.setTextColor(live ? ThemeUtils.colorAccent : ThemeUtils.colorTextPrimary);
        // Only live events of a plain score format get the running score and the detail line added
        // above the headline. Fight and cricket events skip this.
        if (live && !format.equals("fight") && !format.equals("cricket")) {
            TextView secondaryScore = ThemeUtils.createBoldLabel(activity, home.optString("score", "—") + " – " + away.optString("score", "—"), 20);
            secondaryScore.setGravity(17);
            center.addView(secondaryScore);
            TextView clock = ThemeUtils.createTextView(activity, event.optString("detail"), 10, ThemeUtils.colorTextSecondary);
            clock.setGravity(17);
            clock.setMaxLines(2);
            center.addView(clock);
        }
        center.addView(mainScore);
        if (upcoming) {
            // "start" holds seconds and Date expects milliseconds. A start of 3600, for example,
            // becomes 3,600,000 ms, which is then formatted with the device's 12- or 24-hour time
            // format.
            TextView startTime = ThemeUtils.createTextView(activity, DateFormat.getTimeFormat(activity).format(new Date((long) event.optLong("start") * 1000L)), 13, ThemeUtils.colorTextSecondary);
            startTime.setGravity(17);
            center.addView(startTime);
        }
        // The center column has a fixed width of 110 dp on wide layouts and 100 dp otherwise, and
        // the two team columns split the remaining width equally by weight.
        teams.addView(center, new LinearLayout.LayoutParams(ThemeUtils.dpToPx(activity, activity.wideLayout ? 110 : 100), -2));
        teams.addView(activity.createTeamView(away, format.equals("cricket")), new LinearLayout.LayoutParams(0, ThemeUtils.dpToPx(activity, 132), 1));
        card.addView(teams);
        // The footer is chosen in order. A final event shows its detail. A live event shows "Live
        // status awaiting refresh" when stale, otherwise a channel count such as "1 channel
        // available  ›" or "3 channels available  ›", or "Channel coverage not confirmed" when the
        // count is 0. Any other status shows the title.
        String footer = status.equals("final") ? event.optString("detail") : live ? stale ? "Live status awaiting refresh" : channelCount > 0 ? channelCount + " channel" + (channelCount == 1 ? "" : "s") + " available  ›" : "Channel coverage not confirmed" : event.optString("title");
        TextView footerText = ThemeUtils.createTextView(activity, footer, 12, ThemeUtils.colorTextSecondary);
        footerText.setMaxLines(2);
        footerText.setMinHeight(ThemeUtils.dpToPx(activity, 34));
        card.addView(footerText);
        card.setContentDescription(home.optString("name") + " versus " + away.optString("name") + ", " + headline);
        card.setOnFocusChangeListener(new FocusBackgroundListener(activity, event, 1));
        // The click listener receives the live flag, the freshness (!stale), the channel count and
        // the footer text computed above.
        card.setOnClickListener(new ChannelPickerClickListener(activity, live, !stale, channelCount, event, footer));
        return card;
    }

    /**
     * Scales each channel by 0.38 and adds a floor of 14, 14 and 20. Pure white becomes (110, 110,
     * 116) and black becomes (14, 14, 20), so every team tint stays dark behind the card text.
     */
    public static int dimColor(int color) {
        return Color.rgb((int) (14.0 + Color.red(color) * 0.38), (int) (14.0 + Color.green(color) * 0.38),
                (int) (20.0 + Color.blue(color) * 0.38));
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        favorites = new FavoriteSportsStore(this);
        wideLayout = TvUtils.isTvDevice(this);
        TvUtils.lockLandscape(this);
        // A maximum heap of 128 MiB or less counts as low memory. Both image loaders then get 128
        // and 1024 instead of 256 and 4096.
        boolean lowRam = Runtime.getRuntime().maxMemory() <= 128L * 1024 * 1024;
        logoLoader = new PosterLoader(getApplicationContext(), lowRam ? 128 : 256, lowRam ? 1024 : 4096, 2, false, "live-tv");
        sportImageLoader = new PosterLoader(getApplicationContext(), lowRam ? 128 : 256, lowRam ? 1024 : 4096, 2, false, "live-tv");
        if (state != null) {
            // The saved values are read back under the same keys onSaveInstanceState writes. The
            // day falls back to the current time when it is absent.
            selectedDay.setTimeInMillis(state.getLong("day", selectedDay.getTimeInMillis()));
            selectedSport = state.getString("sport", "all");
            query = state.getString("query", "");
            String savedStatus = state.getString("event_status", "all");
            statusFilter = "live".equals(savedStatus) || "upcoming".equals(savedStatus)
                    || "finished".equals(savedStatus) ? savedStatus : "all";
        }
        root = createColumn();
        root.setBackgroundColor(-16052201);
        ThemeUtils.setPaddingDp(wideLayout ? 36 : 18, wideLayout ? 20 : 12, root);
        setContentView(root);
        // The insets listener is attached only on the narrow layout. The wide layout keeps its
        // fixed padding.
        if (!wideLayout) root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, 0));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(16);
        // Each button passes a different integer to SportsActionTask, and that integer selects
        // which action runs on click.
        header.addView(createButton("‹", new SportsActionTask(this, 2)), new LinearLayout.LayoutParams(ThemeUtils.dpToPx(this, 48), ThemeUtils.dpToPx(this, 48)));
        LinearLayout title = createColumn();
        ThemeUtils.setPaddingDp(10, 0, title);
        title.addView(ThemeUtils.createTextView(this, "YOUR FRONT ROW SEAT", 10, ThemeUtils.colorAccent));
        title.addView(ThemeUtils.createBoldLabel(this, "Live Sports", wideLayout ? 30 : 27));
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(createButton("↻", new SportsActionTask(this, 3)), new LinearLayout.LayoutParams(ThemeUtils.dpToPx(this, 48), ThemeUtils.dpToPx(this, 48)));
        root.addView(header);

        HorizontalScrollView chipScroller = new HorizontalScrollView(this);
        chipScroller.setHorizontalScrollBarEnabled(false);
        sportRow = new LinearLayout(this);
        ThemeUtils.setPaddingDp(0, 12, sportRow);
        chipScroller.addView(sportRow);
        root.addView(chipScroller, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout dateRow = new LinearLayout(this);
        dateRow.setGravity(16);
        dateRow.addView(createButton("‹", new SportsActionTask(this, 4)), new LinearLayout.LayoutParams(ThemeUtils.dpToPx(this, 44), ThemeUtils.dpToPx(this, 42)));
        dateLabel = createButton("Today", new SportsActionTask(this, 5));
        dateRow.addView(dateLabel, new LinearLayout.LayoutParams(0, ThemeUtils.dpToPx(this, 42), 1));
        dateRow.addView(createButton("›", new SportsActionTask(this, 6)), new LinearLayout.LayoutParams(ThemeUtils.dpToPx(this, 44), ThemeUtils.dpToPx(this, 42)));
        root.addView(dateRow);

        statusRow = new LinearLayout(this);
        // On a wide layout, the status tabs and the search box share bottomRow. On a narrow
        // layout, the tabs scroll horizontally and the search box gets its own row further down.
        // bottomRow is created only in this branch, and the wide-layout search placement relies on
        // it.
        if (wideLayout) {
            bottomRow = new LinearLayout(this);
            bottomRow.setGravity(16);
            ThemeUtils.setPaddingDp(0, 6, bottomRow);
            bottomRow.addView(statusRow, new LinearLayout.LayoutParams(-2, -2));
            root.addView(bottomRow, new LinearLayout.LayoutParams(-1, -2));
        } else {
            HorizontalScrollView statusScroller = new HorizontalScrollView(this);
            statusScroller.setHorizontalScrollBarEnabled(false);
            ThemeUtils.setPaddingDp(0, 6, statusRow);
            statusScroller.addView(statusRow);
            root.addView(statusScroller, new LinearLayout.LayoutParams(-1, -2));
        }
        // This runs after statusRow exists and after statusFilter has been restored, so the
        // correct tab is drawn as selected.
        refreshStatusTabs();
        statusText = ThemeUtils.createTextView(this, "Finding your next great game…", 12, ThemeUtils.colorTextSecondary);
        ThemeUtils.setPaddingDp(2, 10, statusText);
        root.addView(statusText);

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setGravity(16);
        searchRow.setBackground(ThemeUtils.createRoundedDrawable(-15261394, 14, this));
        ThemeUtils.setPaddingDp(12, 2, searchRow);
        searchField = new EditText(this);
        searchField.setSingleLine(true);
        searchField.setHint("Search By Team");
        searchField.setContentDescription("Search By Team");
        searchField.setTextColor(ThemeUtils.colorTextPrimary);
        searchField.setHintTextColor(ThemeUtils.colorTextSecondary);
        searchField.setTextSize(15);
        searchField.setBackgroundColor(Color.TRANSPARENT);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The restored text is set before the text watcher is added, so restoring the query does
        // not fire the watcher.
        searchField.setText(query);
        searchRow.addView(searchField, new LinearLayout.LayoutParams(0, ThemeUtils.dpToPx(this, 46), 1));
        final TextView clear = createButton("×", new SportsActionTask(this, 0));
        clear.setContentDescription("Clear team search");
        // The clear button is GONE (8) while the query is empty and VISIBLE (0) otherwise.
        clear.setVisibility(query.isEmpty() ? 8 : 0);
        searchRow.addView(clear, new LinearLayout.LayoutParams(ThemeUtils.dpToPx(this, 44), ThemeUtils.dpToPx(this, 44)));
        searchField.addTextChangedListener(new SearchTextWatcher(this, clear));
        searchField.setOnEditorActionListener(new EditorActionHandler(this, 0));
        if (wideLayout) {
            searchField.setOnFocusChangeListener(new FocusBackgroundListener(this, searchRow, 0));
            bottomRow.addView(searchRow, new LinearLayout.LayoutParams(0, ThemeUtils.dpToPx(this, 48), 1));
        } else {
            LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, -2);
            searchParams.gravity = 1;
            searchParams.setMargins(0, 0, 0, ThemeUtils.dpToPx(this, 10));
            root.addView(searchRow, searchParams);
        }

        // The window resizes above the soft keyboard, and the keyboard stays hidden when the
        // screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        eventList = new ListView(this);
        focusListView = eventList;
        eventList.setDivider(null);
        eventList.setDividerHeight(0);
        eventList.setCacheColorHint(0);
        // With a transparent selector and items that can take focus, the cards themselves take
        // D-pad focus and draw their own focus state, instead of the list highlighting whole rows.
        eventList.setSelector(android.R.color.transparent);
        eventList.setItemsCanFocus(true);
        eventList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        eventAdapter = new EventListAdapter(this);
        eventList.setAdapter(eventAdapter);
        eventList.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(1, this));
        root.addView(eventList, new LinearLayout.LayoutParams(-1, 0, 1));
        // Bind the logo loader to the event list.
        PosterLoader loader = logoLoader;
        View listView = eventList;
        // This block locks the loader while it swaps observers. A WeakReference to the list lets
        // the loader reach the list without keeping it alive. A scroll observer is registered
        // right away only when the list is already attached to a window.
        synchronized (loader) {
            loader.detachObservers();
            loader.scrollContainerRef = new WeakReference<>(listView);
            if (listView.isAttachedToWindow()) {
                loader.registerScrollObserver(listView);
            }
            loader.postFlush();
        }
        // The chips, the date label and the first load follow the build, so each one finds its
        // views in place.
        refreshSportChips();
        updateDateLabel();
        loadEvents(true);
    }

    @Override
    public final void onResume() {
        super.onResume();
        TvUtils.enterImmersive(this);
        resumed = true;
        logoLoader.resume();
        sportImageLoader.resume();
        // A resume reloads without a progress state only when events were already loaded. The
        // first load comes from onCreate.
        if (events.length() > 0) loadEvents(false);
        // The task is removed before it is posted, so repeated resumes never stack more than one
        // pending refresh.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, 15000);
    }

    @Override
    public final void onPause() {
        resumed = false;
        mainHandler.removeCallbacks(refreshTask);
        logoLoader.pause();
        sportImageLoader.pause();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        // This invalidates the id of the last load issued, before the executor is shut down and
        // its running task interrupted.
        requestCounter++;
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        logoLoader.close();
        sportImageLoader.close();
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle out) {
        out.putLong("day", selectedDay.getTimeInMillis());
        out.putString("sport", selectedSport);
        out.putString("query", query);
        out.putString("event_status", statusFilter);
        super.onSaveInstanceState(out);
    }

    public final LinearLayout createColumn() {
        LinearLayout column = new LinearLayout(this);
        // Orientation 1 is LinearLayout.VERTICAL.
        column.setOrientation(1);
        return column;
    }

    /**
     * Draws a top-left to bottom-right gradient from the dimmed home color, through a fixed dark
     * middle, to the dimmed away color. A team that is absent uses one fallback color. A team
     * present with an empty or unparseable "color" uses another, because Color.parseColor throws
     * and the catch keeps the preset. A focused card gets a 3 dp accent stroke; an unfocused one
     * gets 1 dp.
     */
    public final GradientDrawable createCardBackground(JSONObject event, boolean focused) {
        JSONObject home = event.optJSONObject("home");
        JSONObject away = event.optJSONObject("away");
        int homeColor = -14272182;
        if (home != null) {
            homeColor = -13614505;
            try {
                homeColor = Color.parseColor(home.optString("color"));
            } catch (Exception e) {
                // keep the default team color
            }
        }
        int awayColor = -14272182;
        if (away != null) {
            awayColor = -13614505;
            try {
                awayColor = Color.parseColor(away.optString("color"));
            } catch (Exception e) {
                // keep the default team color
            }
        }
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{dimColor(homeColor), -15655896, dimColor(awayColor)});
        background.setCornerRadius(ThemeUtils.dpToPx(this, 20));
        background.setStroke(ThemeUtils.dpToPx(this, focused ? 3 : 1), focused ? ThemeUtils.colorAccent : -13352107);
        return background;
    }

    /**
     * Shows the logo through logoLoader when the team has a logo URL. Otherwise it hides the image
     * and shows up to three characters of "short", which defaults to "?"; for example, "ABCD"
     * shows as "ABC". The score line appears only when showClock is set (the cricket format) or
     * the team has "show_score".
     */
    public final LinearLayout createTeamView(JSONObject team, boolean showClock) {
        LinearLayout teamView = createColumn();
        teamView.setGravity(17);
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        teamView.addView(logo, new LinearLayout.LayoutParams(ThemeUtils.dpToPx(this, wideLayout ? 64 : 54), ThemeUtils.dpToPx(this, wideLayout ? 64 : 54)));
        String url = team.optString("logo");
        if (!url.isEmpty()) {
            logoLoader.load(logo, url);
            logo.setBackgroundColor(0);
        } else {
            logo.setVisibility(8);
            String short_ = team.optString("short", "?");
            teamView.addView(ThemeUtils.createBoldLabel(this, short_.substring(0, Math.min(3, short_.length())), 28));
        }
        TextView teamName = ThemeUtils.createTextView(this, team.optString("name"), wideLayout ? 15 : 13, ThemeUtils.colorTextPrimary);
        teamName.setGravity(17);
        teamName.setMaxLines(3);
        ThemeUtils.setPaddingDp(4, 6, teamName);
        teamView.addView(teamName, new LinearLayout.LayoutParams(-1, -2));
        if (showClock || team.optBoolean("show_score")) {
            TextView score = ThemeUtils.createBoldLabel(this, team.optString("score"), 14);
            score.setGravity(17);
            teamView.addView(score);
        }
        return teamView;
    }

    /**
     * Returns a TextView styled as a rounded button. A click runs the given action through
     * RunnableClickListener.
     */
    public final TextView createButton(String text, Runnable action) {
        TextView button = ThemeUtils.createTextView(this, text, 14, ThemeUtils.colorTextPrimary);
        button.setGravity(17);
        ThemeUtils.setPaddingDp(12, 8, button);
        button.setBackground(ThemeUtils.createRoundedDrawable(-14997964, 12, this));
        button.setFocusable(true);
        button.setClickable(true);
        button.setOnClickListener(new RunnableClickListener(action, 0));
        button.setOnFocusChangeListener(new FocusStateListener(this, 1));
        return button;
    }

    public final void addSportChip(String sportId, String text, String image) {
        LinearLayout chip = new LinearLayout(this);
        chip.setTag("sport:" + sportId);
        chip.setGravity(17);
        ThemeUtils.setPaddingDp(14, 10, chip);
        chip.setFocusable(true);
        chip.setClickable(true);
        boolean selected = selectedSport.equals(sportId);
        boolean favorite = !sportId.equals("all") && ((HashSet) favorites.favoriteIds).contains(sportId);
        int fill = selected ? -13680090 : favorite ? -14080491 : -15261394;
        int stroke = selected ? ThemeUtils.colorAccent : favorite ? -4941245 : -14273726;
        chip.setBackground(ThemeUtils.createOutlinedDrawable(fill, stroke, 14, 1, this));
        if (!sportId.equals("all")) {
            FrameLayout logoFrame = new FrameLayout(this);
            // Locale.ROOT keeps the uppercasing independent of the device language.
            TextView fallback = ThemeUtils.createTextView(this, sportId.toUpperCase(Locale.ROOT).substring(0, Math.min(3, sportId.length())), 10, ThemeUtils.colorTextSecondary);
            fallback.setGravity(17);
            logoFrame.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
            if (image.startsWith("https://")) {
                LogoImageView logo = new LogoImageView(this, this, fallback);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logoFrame.addView(logo, new FrameLayout.LayoutParams(-1, -1));
                loadSportImage(logo, image, 0);
            }
            chip.addView(logoFrame, new LinearLayout.LayoutParams(ThemeUtils.dpToPx(this, 30), ThemeUtils.dpToPx(this, 30)));
        }
        TextView label = ThemeUtils.createTextView(this, text, 14, selected ? ThemeUtils.colorAccent : ThemeUtils.colorTextPrimary);
        ThemeUtils.setPaddingDp(6, 0, label);
        chip.addView(label);
        chip.setContentDescription(text);
        chip.setOnClickListener(new SportsClickListener(this, sportId, 0));
        chip.setOnFocusChangeListener(new FocusHighlightListener(this, fill, stroke));
        if (!sportId.equals("all")) {
            TextView star = ThemeUtils.createTextView(this, favorite ? "★" : "☆", 24, 
                    favorite ? -10929 : ThemeUtils.colorTextSecondary);
            star.setTag("favorite:" + sportId);
            star.setGravity(17);
            star.setFocusable(true);
            star.setClickable(true);
            star.setSelected(favorite);
            star.setContentDescription((favorite ? "Remove " : "Add ") + text +
                    (favorite ? " from favorite sports" : " to favorite sports"));
            // setStateDescription exists only from API 30, so older devices get the content
            // description alone.
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                star.setStateDescription(favorite ? "Favorited" : "Not favorited");
            }
            star.setOnClickListener(new SportsClickListener(this, sportId, 1));
            star.setOnFocusChangeListener(new FocusStateListener(this, 0));
            chip.addView(star, new LinearLayout.LayoutParams(
                    ThemeUtils.dpToPx(this, 44), ThemeUtils.dpToPx(this, 44)));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, ThemeUtils.dpToPx(this, 52));
        params.setMargins(0, 0, ThemeUtils.dpToPx(this, 8), 0);
        sportRow.addView(chip, params);
    }

    /**
     * Rebuilds the sport chips from snapshots of the sports list, the events, the favorites and
     * the selection. The first pass collects the sport ids that have events. The second keeps
     * enabled sports whose id matches the pattern, is not "all" and has events. The third keeps
     * enabled sports with a valid id that have events, are favorites, or are selected, in
     * sports-array order. Favorites then move to the front. For example, with sports [a, b, c],
     * where b is a favorite and a and c have events, the order is b, a, c.
     */
    public final void refreshSportChips() {
        JSONArray sportSnapshot = sports;
        JSONArray eventSnapshot = events;
        Set<String> favoriteSet = new HashSet<>((HashSet<String>) favorites.favoriteIds);
        String selectedSnapshot = selectedSport;
        
        Set<String> sportIds = new HashSet<>();
        for (int i = 0; i < eventSnapshot.length(); i++) {
            JSONObject e = eventSnapshot.optJSONObject(i);
            if (e != null) sportIds.add(e.optString("sport"));
        }
        
        Map<String, JSONObject> displaySports = new LinkedHashMap<>();
        for (int i = 0; i < sportSnapshot.length(); i++) {
            JSONObject sport = sportSnapshot.optJSONObject(i);
            if (sport == null) continue;
            String id = sport.optString("id");
            if (id.matches("[a-z][a-z0-9_-]{0,31}") && !id.equals("all") 
                    && sport.optBoolean("enabled", true) && sportIds.contains(id)) {
                displaySports.put(id, sport);
            }
        }
        
        Map<String, JSONObject> visible = new LinkedHashMap<>();
        for (int i = 0; i < sportSnapshot.length(); i++) {
            JSONObject sport = sportSnapshot.optJSONObject(i);
            if (sport == null) continue;
            String id = sport.optString("id");
            if (PlayerUtils.isValidChannelId(id) && sport.optBoolean("enabled", true)
                    && (displaySports.containsKey(id) || favoriteSet.contains(id)
                    || id.equals(selectedSnapshot))) {
                visible.put(id, sport);
            }
        }
        
        Map<String, JSONObject> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> entry : visible.entrySet()) {
            if (favoriteSet.contains(entry.getKey())) {
                sorted.put(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, JSONObject> entry : visible.entrySet()) {
            if (!sorted.containsKey(entry.getKey())) {
                sorted.put(entry.getKey(), entry.getValue());
            }
        }
        
        // When the selected sport is no longer shown, the selection falls back to "all". Clearing
        // lastFilterKey makes the next applyFilters start from the top instead of keeping the old
        // scroll position.
        if (!selectedSport.equals("all") && !sorted.containsKey(selectedSport)) {
            selectedSport = "all";
            lastFilterKey = "";
        }
        // The key combines the visible sports, the selection and the favorites. When it matches
        // the last key, the method returns before removing any views, so focus and loaded logos
        // stay as they are.
        String stateKey = sorted.toString() + "/" + selectedSport + "/"
                + String.valueOf(new HashSet<>((HashSet<String>) favorites.favoriteIds));
        if (stateKey.equals(lastRenderKey)) return;
        // The focused tag is read before the views are removed. Focus can then move to the rebuilt
        // chip or star with the same tag, or to the "All sports" chip when that tag is gone.
        View focused = getCurrentFocus();
        Object focusTag = focused == null ? null : focused.getTag();
        lastRenderKey = stateKey;
        sportRow.removeAllViews();
        addSportChip("all", "All sports", "");
        for (Map.Entry<String, JSONObject> entry : sorted.entrySet()) {
            JSONObject sport = entry.getValue();
            String name = sport.optString("name", entry.getKey());
            String image = sport.optString("image");
            sport.optString("icon", "generic");
            addSportChip(entry.getKey(), name, image);
        }
        if (focusTag instanceof String && ((String) focusTag).startsWith("sport:")
                || focusTag instanceof String && ((String) focusTag).startsWith("favorite:")) {
            View replacement = sportRow.findViewWithTag(focusTag);
            if (replacement == null) replacement = sportRow.getChildAt(0);
            replacement.requestFocus();
        }
    }

    /**
     * Starts a background load of the selected day's events. A call with showProgress empties the
     * events, clears the adapter and pending focus, shows "Loading events…", and resets
     * lastFilterKey so the new results start at the top. Locale.US keeps the "yyyy-MM-dd" digits
     * in ASCII. The device's time-zone id goes to the task along with the request id.
     */
    public final void loadEvents(boolean showProgress) {
        if (destroyed || (loadInFlight && !showProgress)) return;
        final int requestId = ++requestCounter;
        final String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(selectedDay.getTime());
        final String timeZone = TimeZone.getDefault().getID();
        if (showProgress) {
            statusText.setText("Loading events…");
            events = new JSONArray();
            pendingFocusId = null;
            eventAdapter.events = Collections.EMPTY_LIST;
            eventAdapter.loading = false;
            eventAdapter.notifyDataSetChanged();
            lastFilterKey = "";
        }
        loadInFlight = true;
        executor.execute(new DispatchTask(this, day, timeZone, requestId, 0));
    }

    public final void shiftDay(int offset) {
        Calendar day = (Calendar) selectedDay.clone();
        // Field 5 is Calendar.DATE. Shifts that land more than 30 days from now are ignored. 30L
        // keeps the product, 2,592,000,000 ms, in long arithmetic, because as an int it would
        // overflow past 2,147,483,647.
        day.add(5, offset);
        if (Math.abs(day.getTimeInMillis() - System.currentTimeMillis()) > 30L * 86400000) return;
        selectedDay = day;
        updateDateLabel();
        loadEvents(true);
    }

    public final void updateDateLabel() {
        Calendar now = Calendar.getInstance();
        // Fields 1 and 6 are YEAR and DAY_OF_YEAR. The "Today · " prefix appears only when both
        // match the current date.
        boolean isToday = selectedDay.get(1) == now.get(1) && selectedDay.get(6) == now.get(6);
        dateLabel.setText((isToday ? "Today · " : "") + new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(selectedDay.getTime()));
    }

    /** Same as refreshStatusTabs, under the name the sports refresh task calls. */
    public final void refreshFilters() {
        refreshStatusTabs();
    }

    /** Same as applyFilters, under the name the sports refresh task calls. */
    public final void refreshEvents() {
        applyFilters();
    }

    /**
     * Rebuilds the four status tabs. Each tab is tagged "event-status:" plus its key and clicks
     * through ProxyTask2 with that key. If a tab held focus before the rebuild, focus returns to
     * the new tab with the same tag.
     */
    public final void refreshStatusTabs() {
        View focused = getCurrentFocus();
        Object focusTag = focused == null ? null : focused.getTag();
        statusRow.removeAllViews();
        String[] keys = {"all", "live", "upcoming", "finished"};
        String[] labels = {"All", "Live", "Upcoming", "Finished"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            boolean selected = statusFilter.equals(key);
            TextView tab = createButton(labels[i], new ProxyTask2(12, this, key));
            tab.setTag("event-status:" + key);
            tab.setSelected(selected);
            tab.setTextColor(selected ? ThemeUtils.colorAccent : ThemeUtils.colorTextPrimary);
            tab.setContentDescription(labels[i] + " events" + (selected ? ", selected" : ""));
            tab.setBackground(ThemeUtils.createOutlinedDrawable(
                    selected ? -13680090 : -15261394,
                    selected ? ThemeUtils.colorAccent : -14273726,
                    12, 1, this));
            tab.setOnFocusChangeListener(new FocusHighlightListener2(this, selected));
            LinearLayout.LayoutParams tabParams =
                    new LinearLayout.LayoutParams(-2, ThemeUtils.dpToPx(this, 48));
            tabParams.setMargins(0, 0,
                    ThemeUtils.dpToPx(this, 8), 0);
            statusRow.addView(tab, tabParams);
        }
        if (focusTag instanceof String && ((String) focusTag).startsWith("event-status:")) {
            View replacement = statusRow.findViewWithTag(focusTag);
            if (replacement != null) replacement.requestFocus();
        }
    }

    /**
     * Requests the sport image and shows a transparent background until a drawable arrives. While
     * attempt is below 4, a DispatchTask carrying the logo, URL and attempt is posted after
     * delays[attempt] ms; attempt 2, for example, waits 20000 ms. The four-entry array matches the
     * attempt < 4 bound.
     */
    public final void loadSportImage(LogoImageView logo, String url, int attempt) {
        if (destroyed) return;
        sportImageLoader.load(logo, url);
        if (logo.getDrawable() == null) logo.setBackgroundColor(0);
        if (attempt < 4) {
            long[] delays = { 3000, 8000, 20000, 45000 };
            mainHandler.postDelayed(new DispatchTask(this, logo, url, attempt), delays[attempt]);
        }
    }

    public final void applyFilters() {
        ArrayList<JSONObject> filtered = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            // Events with no object, or whose sport differs from a selected sport other than
            // "all", are skipped.
            if (event == null || !selectedSport.equals("all") && !selectedSport.equals(event.optString("sport"))) continue;
            boolean searchMatch = query.isEmpty();
            if (!query.isEmpty()) {
                StringBuilder searchable = new StringBuilder(event.optString("title"));
                for (JSONObject team : new JSONObject[] {event.optJSONObject("home"), event.optJSONObject("away")}) {
                    if (team != null) searchable.append(' ').append(team.optString("name")).append(' ').append(team.optString("short"));
                }
                // The query and the event text are normalized the same way: NFD decomposition,
                // removal of combining marks, lowercasing, and collapsing runs of characters that
                // are not letters or digits into single spaces. Every query word must appear as a
                // substring. For example, "Sao-Paulo" becomes "sao paulo", which matches "São
                // Paulo FC" after it becomes "sao paulo fc". A query of punctuation alone becomes
                // an empty needle, which matches every event.
                String needle = Normalizer.normalize(query, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                        .toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
                String haystack = Normalizer.normalize(searchable.toString(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                        .toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
                searchMatch = true;
                for (String word : needle.split(" +")) if (!haystack.contains(word)) searchMatch = false;
            }
            String currentFilter = statusFilter;
            if (!"live".equals(currentFilter) && !"upcoming".equals(currentFilter) && !"finished".equals(currentFilter)) currentFilter = "all";
            // The "finished" tab matches events whose lowercased status is "final". The other tabs
            // compare the status text directly.
            boolean statusMatch = currentFilter.equals("all") || event.optString("status").toLowerCase(Locale.ROOT).equals(currentFilter.equals("finished") ? "final" : currentFilter);
            if (searchMatch && statusMatch) filtered.add(event);
        }
        java.util.Collections.sort(filtered, new SortComparator(this));
        int live = 0;
        boolean stale = false;
        for (JSONObject event : filtered) {
            if (event.optString("status").equals("live")) live++;
            stale |= event.optBoolean("stale");
        }
        TimeZone zone = TimeZone.getDefault();
        // Counts and delay state come from the filtered list. The zone's short name follows
        // daylight time on the selected day, not the current day.
        statusText.setText(filtered.size() + " events  ·  " + live + " live  ·  Times in "
                + zone.getDisplayName(zone.inDaylightTime(selectedDay.getTime()), TimeZone.SHORT)
                + (stale ? "  ·  Scores delayed" : "  ·  Updated just now"));
        String filterKey = query + "/" + selectedSport + "/" + statusFilter;
        boolean preservePosition = filterKey.equals(lastFilterKey);
        lastFilterKey = filterKey;
        View eventFocus = getCurrentFocus();
        String focusedId = null;
        // The id is taken only when the focused view sits inside the event list. The focused
        // view's tag is the event id set on each card.
        for (ViewParent parent = eventFocus == null ? null : eventFocus.getParent();
                parent != null; parent = parent.getParent()) {
            if (parent == focusListView) {
                focusedId = String.valueOf(eventFocus.getTag());
                break;
            }
        }
        // When the filter is unchanged, the first visible position and its pixel offset are
        // carried over. Otherwise, the list goes back to the top.
        int firstVisible = preservePosition ? eventList.getFirstVisiblePosition() : 0;
        View first = eventList.getChildAt(0);
        int firstTop = preservePosition && first != null ? first.getTop() : 0;
        int columns = wideLayout ? 2 : 1;
        int oldIndex = -1;
        if (focusedId != null) {
            for (int i = 0; i < eventAdapter.events.size(); i++) {
                if (focusedId.equals(((JSONObject) eventAdapter.events.get(i)).optString("id"))) {
                    oldIndex = i;
                    break;
                }
            }
        }
        int newIndex = -1;
        if (focusedId != null) {
            for (int i = 0; i < filtered.size(); i++) {
                if (focusedId.equals(filtered.get(i).optString("id"))) {
                    newIndex = i;
                    break;
                }
            }
        }
        // When the focused event has been filtered out, focus moves to the same index, clamped to
        // the new list. An oldIndex of 7 with 5 results gives 4, and an oldIndex of -1 gives 0.
        if (focusedId != null && newIndex < 0 && !filtered.isEmpty()) {
            newIndex = Math.min(Math.max(0, oldIndex), filtered.size() - 1);
        }
        // Keeps the focused card in the same row offset from the top of the list. With 2 columns,
        // oldIndex 6 (row 3), firstVisible 2 and newIndex 2 (row 1), the result is max(0, 1 − (3 −
        // 2)) = 0.
        if (preservePosition && oldIndex >= 0 && newIndex >= 0) {
            firstVisible = Math.max(0,
                    newIndex / columns - (oldIndex / columns - firstVisible));
        }
        pendingFocusId = null;
        eventAdapter.events = filtered;
        eventAdapter.loading = true;
        eventAdapter.notifyDataSetChanged();
        // The pending id is set only after the adapter swap. The posted SportsActionTask then runs
        // after the list has handled this update.
        if (newIndex >= 0) pendingFocusId = filtered.get(newIndex).optString("id");
        eventList.setSelectionFromTop(firstVisible, firstTop);
        eventList.post(new SportsActionTask(this, 1));
    }

    /**
     * Focuses the pending card only once it is attached and shown. When the card is not yet found
     * or visible, pendingFocusId is kept so a later call can try again.
     */
    public final void restoreFocus() {
        if (destroyed || pendingFocusId == null) return;
        // The card is focused only once it is attached and shown.
        View card = focusListView.findViewWithTag(pendingFocusId);
        if (card != null && card.isAttachedToWindow() && card.isShown()) {
            pendingFocusId = null;
            card.requestFocus();
        }
    }

    /**
     * Uses the name of the matching entry in sports, falling back to the sport id. When no entry
     * matches, it uses the event's "sport_name", then its "sport".
     */
    public final String getSportName(JSONObject event) {
        for (int i = 0; i < sports.length(); i++) {
            JSONObject sport = sports.optJSONObject(i);
            if (sport != null && sport.optString("id").equals(event.optString("sport"))) return sport.optString("name", event.optString("sport"));
        }
        return event.optString("sport_name", event.optString("sport"));
    }

    /**
     * An event's own "score_format" takes precedence, then that of its sport, with "score" as the
     * default. buildEventCard treats "fight" and "cricket" specially and any other value as a
     * plain score.
     */
    public final String getScoreFormat(JSONObject event) {
        if (event.has("score_format")) return event.optString("score_format");
        for (int i = 0; i < sports.length(); i++) {
            JSONObject sport = sports.optJSONObject(i);
            if (sport != null && sport.optString("id").equals(event.optString("sport"))) return sport.optString("score_format", "score");
        }
        return "score";
    }
}
