/*
 * Builds the whole Live TV screen in one constructor pass, using views handed in by the activity
 * plus new ones: a guide panel and a country picker panel stacked in root, with only one visible
 * at a time as tracked by searchMode. The picker is shown first. showGuide swaps it for the guide,
 * and updateGuide refreshes the country and category lists from a ChannelIndex, rebuilding them
 * only when a derived state key changes and then calling runSearch. runSearch snapshots the picker
 * state on the calling thread and hands it to the shared single-thread executor after cancelling
 * the previous task. The focus helpers pick a D-pad target by falling back through buttons and
 * lists, and rely on the explicit next-focus ids wired in the constructor.
 */
package tv.fenreren.android.livetv;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.dispatch.NamedThreadFactory;
import device.TvUtils;
import tv.fenreren.android.R;
import tv.fenreren.android.ui.BrandArtwork;
import tv.fenreren.android.ui.ThemeUtils;

/**
 * Builds the Live TV layout: the channel guide with its video preview, and the country picker.
 */
public final class LiveTvBrowser {

    /**
     * Host activity; it supplies resources, strings, the input method service and the context for
     * every view created here.
     */
    public final LiveTvActivity activity;
    public final LinearLayout root;
    public final View content;
    /**
     * True when the configuration is at least 700dp wide. It also drives every
     * landscape-versus-portrait choice in the constructor, so a 600dp-wide screen gets the stacked
     * phone layout with category chips instead of the side category list.
     */
    public final boolean isTablet;
    /**
     * Passed to every LiveTvMenuAction and ListItemClickListener built here; its directory field
     * is cast to LiveTvActivity to choose the fit or stretch label.
     */
    public final RecordingStore navigator;
    public final Button viewAllButton;
    public final Button countryFavoritesButton;
    public final Button chooseCountryButton;
    public final ListView channelList;
    public final ListView categoryList;
    /**
     * Guide side of root. It starts GONE, so the country picker fills the screen until showGuide
     * runs.
     */
    public final LinearLayout contentPanel;
    public final LinearLayout previewRow;
    public final LinearLayout previewPanel;
    public final TextView channelTitle;
    public final TextView previewHint;
    public final TextView guideLabel;
    public final Button fitButton;
    public final FrameLayout previewFrame;
    public final HorizontalScrollView categoryScroll;
    public final LinearLayout categoryRow;
    /**
     * Country picker side of root, shown while searchMode is true.
     */
    public final LinearLayout countryPickerPanel;
    /**
     * Parallel to countryCodes: entry i is the flag and localized name for countryCodes entry i.
     * Both lists are cleared and refilled together in updateGuide and hold only countries with at
     * least one group.
     */
    public final ArrayList<String> countryNames = new ArrayList<>();
    public final ArrayList<String> countryCodes = new ArrayList<>();
    /**
     * Category ids in display order. Index 0 is always "*" for all channels, so index i matches
     * row i of the category adapter and the i-th candidate chip.
     */
    public final ArrayList<String> categoryIds = new ArrayList<>();
    public final GridView countryGrid;
    public final EditText countrySearchBox;
    /**
     * Key that updateGuide derives from country, category and catalog contents; when the key is
     * unchanged, the lists and the search are not rebuilt.
     */
    public String lastStateKey = "";
    public final TextView loadingLabel;
    public AlertDialog dialog;
    public String selectedCountry = "";
    public String selectedCategory = "";
    /**
     * This is a single-threaded and static executor, so country searches from every LiveTvBrowser run
     * one at a time, in submission order.
     */
    public static final ExecutorService searchExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(20));
    public ViewGroup.LayoutParams collapsedParams;
    public ViewGroup.LayoutParams expandedParams;
    /**
     * Incremented by each runSearch and passed to its task, so every submitted search carries a
     * number larger than all earlier ones.
     */
    public long searchGeneration;
    /**
     * Most recently submitted search; it is cancelled with interruption before the next one is
     * submitted.
     */
    public Future<?> pendingSearch;
    public final ArrayList channels = new ArrayList<>();
    public final ArrayList hiddenItems = new ArrayList<>();
    /**
     * True while the country picker is the visible panel; showGuide clears it.
     */
    public boolean searchMode = true;
    public boolean pendingUpdate;
    public final IdentityHashMap buttonActions = new IdentityHashMap<>();

    /**
     * Reparents the passed-in content, channelList, searchBox, statusLabel, progressBar and
     * refreshButton into a hierarchy built fresh under root. The next-focus links near the end
     * read view ids, so the category list and refresh button get their generated ids before those
     * links are set.
     */
    public LiveTvBrowser(LiveTvActivity activity, LinearLayout root, View content,
                     ListView channelList, EditText searchBox, TextView statusLabel,
                     ProgressBar progressBar, Button refreshButton, RecordingStore navigator) {
        this.activity = activity;
        this.root = root;
        if (TvUtils.isTvDevice(activity)) {
            // Keep a left-to-right layout on TV devices.
            root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        this.content = content;
        this.channelList = channelList;
        this.navigator = navigator;
        // Example: a screen reporting 720dp width gives true and the side-by-side layout; 411dp
        // gives the stacked one.
        this.isTablet = activity.getResources().getConfiguration().screenWidthDp >= 700;
        boolean landscape = isTablet;

        // Clears whatever root held before, so building again on the same root does not stack a
        // second layout on the first.
        root.removeAllViews();
        // The container receives no focus; its children compose the traversal graph.
        root.setFocusableInTouchMode(false);
        root.setFocusable(false);
        root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        ThemeUtils.setPaddingDp(landscape ? 24.0F : 12.0F,
                landscape ? 12.0F : 6.0F, root);
        // Packed ARGB color int; the same value is reused below as the text color of the selected
        // favorites button and the selected chip.
        root.setBackgroundColor(-16052199);

        contentPanel = createVerticalLayout();
        // A weight of 1 with zero height makes the guide take all the vertical space root has
        // left; -1 is MATCH_PARENT.
        root.addView(contentPanel, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout header = createHorizontalLayout();
        header.setPadding(0, 0, 0, dp(8));
        ImageView logo = new ImageView(activity);
        BrandArtwork.applyTo(logo);
        header.addView(logo, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView title = ThemeUtils.createBoldLabel(activity, activity.getString(R.string.app_name), landscape ? 22.0F : 18.0F);
        ThemeUtils.setPaddingDp(8.0F, 0.0F, title);
        header.addView(title);
        int accent = ThemeUtils.colorAccent;
        TextView environment = ThemeUtils.createTextView(activity, "", 10.0F, accent);
        // Zero-width, weight-1 slot with empty text that pushes the header buttons to the far
        // edge.
        header.addView(environment, new LinearLayout.LayoutParams(0, -2, 1));
        // Each header button carries a LiveTvMenuAction with its own code for the navigator;
        // liveTvButton and showsButton are linked to each other in the focus graph below.
        Button liveTvButton = createMenuButton(activity.getString(R.string.l10n_movies_50), new LiveTvMenuAction(navigator, 5));
        Button showsButton = createMenuButton(activity.getString(R.string.l10n_shows), new LiveTvMenuAction(navigator, 0));
        Button menuButton = createMenuButton(activity.getString(R.string.l10n_home), new LiveTvMenuAction(navigator, 6));
        Button favoritesButton = createMenuButton(activity.getString(R.string.live_favorites), new LiveTvMenuAction(navigator, 7));
        header.addView(liveTvButton); header.addView(showsButton);
        header.addView(favoritesButton); header.addView(menuButton);
        contentPanel.addView(header);

        previewRow = new LinearLayout(activity);
        // Tablets place the text panel beside the video; phones stack the two.
        previewRow.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        previewRow.setPadding(0, 0, 0, dp(10));

        previewPanel = createVerticalLayout();
        ThemeUtils.setPaddingDp(landscape ? 14.0F : 0.0F, 0.0F, previewPanel);
        chooseCountryButton = createMenuButton(activity.getString(R.string.l10n_choose_country),
                new ChannelPickerRunnable(this, 1));
        chooseCountryButton.setTextSize(landscape ? 18.0F : 16.0F);
        chooseCountryButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        previewPanel.addView(chooseCountryButton, new LinearLayout.LayoutParams(-1, dp(48)));
        channelTitle = ThemeUtils.createBoldLabel(activity, activity.getString(R.string.l10n_choose_a_channel), landscape ? 24.0F : 18.0F);
        channelTitle.setMaxLines(1); channelTitle.setEllipsize(TextUtils.TruncateAt.END);
        previewPanel.addView(channelTitle);
        previewHint = ThemeUtils.createTextView(activity, activity.getString(R.string.l10n_select_once_to_preview_select_again_for_fullscreen),
                landscape ? 13.0F : 12.0F, ThemeUtils.colorTextSecondary);
        previewHint.setMaxLines(1); previewPanel.addView(previewHint);
        LinearLayout previewActions = createHorizontalLayout();
        Button fullscreenButton = createMenuButton(activity.getString(R.string.l10n_fullscreen_43), new LiveTvMenuAction(navigator, 1));
        previewActions.addView(fullscreenButton);
        // The label follows the current video mode: it offers fit when video is stretched and
        // stretch otherwise.
        fitButton = createMenuButton(activity.getString(LiveTvActivity.isStretchVideo((LiveTvActivity) navigator.directory) ? R.string.live_tv_fit : R.string.live_tv_stretch), new LiveTvMenuAction(navigator, 2));
        previewActions.addView(fitButton);
        previewActions.addView(createMenuButton(activity.getString(R.string.channel_favorite_action), new LiveTvMenuAction(navigator, 3)));
        previewActions.addView(createMenuButton("Record / Pause", new LiveTvMenuAction(navigator, 4)));
        previewPanel.addView(previewActions);
        previewFrame = new FrameLayout(activity);
        previewFrame.setBackground(ThemeUtils.createRoundedDrawable(-15656151, 12.0F, activity));
        // Focus cannot enter the video frame.
        previewFrame.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        previewFrame.setFocusable(false);
        // addView throws if a view still has a parent, so each view passed in from the activity is
        // detached before it is added here.
        detachFromParent(content);
        previewFrame.addView(content, new FrameLayout.LayoutParams(-1, -1));
        content.setVisibility(View.VISIBLE);
        if (landscape) {
            // The text panel takes the remaining width at 144dp tall, next to a fixed 256x144dp
            // preview (a 16:9 box).
            previewRow.addView(previewPanel, new LinearLayout.LayoutParams(0, dp(144), 1));
            previewRow.addView(previewFrame, new LinearLayout.LayoutParams(dp(256), dp(144)));
        } else {
            previewRow.addView(previewPanel, new LinearLayout.LayoutParams(-1, -2));
            previewRow.addView(previewFrame, new LinearLayout.LayoutParams(-1, dp(160)));
            // Phones hide the hint and the preview action row. The fullscreen button still exists
            // and stays linked in the focus graph.
            previewHint.setVisibility(View.GONE); previewActions.setVisibility(View.GONE);
        }
        contentPanel.addView(previewRow);

        LinearLayout searchBar = createHorizontalLayout();
        detachFromParent(searchBox);
        searchBox.setHint(activity.getString(R.string.l10n_search_every_channel));
        searchBox.setTextSize(landscape ? 16.0F : 14.0F);
        searchBox.setPadding(dp(14), 0, dp(8), 0);
        searchBox.setBackground(ThemeUtils.createRoundedDrawable(-15195600, 10.0F, activity));
        searchBar.addView(searchBox, new LinearLayout.LayoutParams(0, dp(44), 1));
        detachFromParent(refreshButton);
        refreshButton.setTextSize(12.0F);
        searchBar.addView(refreshButton, new LinearLayout.LayoutParams(dp(100), dp(44)));
        contentPanel.addView(searchBar);

        detachFromParent(progressBar);
        contentPanel.addView(progressBar, new LinearLayout.LayoutParams(-1, dp(3)));

        detachFromParent(statusLabel);
        statusLabel.setTextSize(11.0F);
        statusLabel.setPadding(dp(4), 0, dp(4), 0);
        statusLabel.setMaxLines(1);
        contentPanel.addView(statusLabel, new LinearLayout.LayoutParams(-1, dp(26)));

        LinearLayout browsePanel = createHorizontalLayout();
        // Fills the space left below the status line and holds the categories and the channel
        // guide.
        contentPanel.addView(browsePanel, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout categoryPanel = createVerticalLayout();
        categoryPanel.setBackground(ThemeUtils.createRoundedDrawable(-15656151, 12.0F, activity));
        ThemeUtils.setPaddingDp(8.0F, 8.0F, categoryPanel);
        TextView categoryHeader = ThemeUtils.createBoldLabel(activity, activity.getString(R.string.l10n_categories), 20.0F);
        ThemeUtils.setPaddingDp(8.0F, 6.0F, categoryHeader);
        categoryPanel.addView(categoryHeader);
        categoryList = new ListView(activity);
        categoryList.setId(View.generateViewId());
        // Generated ids come from a running counter, so this list opts out of state save and
        // restore dispatched by its parent.
        categoryList.setSaveFromParentEnabled(false);
        categoryList.setDividerHeight(dp(3));
        categoryList.setDrawSelectorOnTop(true);
        // A transparent selector means the default list highlight never shows; FocusStyler listens
        // for this list's focus changes instead.
        categoryList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        categoryList.setOnFocusChangeListener(new FocusStyler(1, categoryList, this));
        categoryPanel.addView(categoryList, new LinearLayout.LayoutParams(-1, 0, 1));
        viewAllButton = createMenuButton(activity.getString(R.string.l10n_view_all), new ChannelPickerRunnable(this, 2));
        viewAllButton.setTextSize(14.0F);
        viewAllButton.setGravity(Gravity.CENTER);
        if (landscape) viewAllButton.setTextSize(12.0F);

        // Starts hidden and blank until updateGuide shows it for a set country with favorites
        // enabled; the tag lets other code find it with findViewWithTag.
        countryFavoritesButton = createMenuButton("", new ChannelPickerRunnable(this, 4));
        countryFavoritesButton.setTag("country-favorites");
        countryFavoritesButton.setVisibility(View.GONE);
        countryFavoritesButton.setTextSize(landscape ? 12.0F : 14.0F); countryFavoritesButton.setSingleLine(true);
        LinearLayout categoryActions = createHorizontalLayout();
        categoryActions.addView(viewAllButton);
        categoryActions.addView(countryFavoritesButton);
        HorizontalScrollView categoryActionScroller = new HorizontalScrollView(activity);
        categoryActionScroller.setHorizontalScrollBarEnabled(false);
        categoryActionScroller.addView(categoryActions, new FrameLayout.LayoutParams(-2, -1));
        categoryRow = createHorizontalLayout();
        categoryScroll = new HorizontalScrollView(activity);
        categoryScroll.setHorizontalScrollBarEnabled(false);
        categoryScroll.setClipToPadding(false);
        categoryScroll.addView(categoryRow, new FrameLayout.LayoutParams(-2, -1));

        LinearLayout guidePanel = createVerticalLayout();
        guideLabel = ThemeUtils.createTextView(activity, activity.getString(R.string.l10n_channel_guide_44), 12.0F, ThemeUtils.colorTextSecondary);
        ThemeUtils.setPaddingDp(12.0F, 6.0F, guideLabel);
        guidePanel.addView(guideLabel, new LinearLayout.LayoutParams(-1, dp(32)));
        detachFromParent(channelList);
        channelList.setItemsCanFocus(false);
        channelList.setDividerHeight(dp(4));
        channelList.setDrawSelectorOnTop(true);
        channelList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        channelList.setOnFocusChangeListener(new FocusStyler(1, channelList, this));
        guidePanel.addView(channelList, new LinearLayout.LayoutParams(-1, 0, 1));

        if (landscape) {
            // On tablets the action row is inserted at index 1, directly under the Categories
            // header and above the list.
            categoryPanel.addView(categoryActionScroller, 1, new LinearLayout.LayoutParams(-1, dp(46)));
            browsePanel.addView(categoryPanel, new LinearLayout.LayoutParams(dp(250), -1));
            LinearLayout.LayoutParams guideParams = new LinearLayout.LayoutParams(0, -1, 1);
            guideParams.leftMargin = dp(12); browsePanel.addView(guidePanel, guideParams);
        } else {
            // Phones never attach categoryPanel, so categoryList stays outside the hierarchy and
            // the chip row in categoryScroll replaces it. This is why updateGuide builds chips
            // only when isTablet is false.
            browsePanel.setOrientation(LinearLayout.VERTICAL);
            browsePanel.addView(ThemeUtils.createBoldLabel(activity, activity.getString(R.string.l10n_categories), 18.0F));
            browsePanel.addView(categoryActionScroller, new LinearLayout.LayoutParams(-1, dp(46)));
            TextView swipeHint = ThemeUtils.createTextView(activity, activity.getString(R.string.l10n_swipe_to_explore_categories), 12.0F, ThemeUtils.colorTextSecondary);
            ThemeUtils.setPaddingDp(3.0F, 2.0F, swipeHint); browsePanel.addView(swipeHint);
            browsePanel.addView(categoryScroll, new LinearLayout.LayoutParams(-1, dp(52)));
            browsePanel.addView(guidePanel, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        categoryList.setOnItemClickListener(new ListItemClickListener(this, navigator, 0));

        // Generated here because the refresh button's id is read by the next-focus links set
        // below.
        refreshButton.setId(View.generateViewId());
        // Explicit D-pad links override the platform's geometric focus search. Buttons made by
        // createMenuButton already carry generated ids when these links are set.
        chooseCountryButton.setNextFocusUpId(menuButton.getId());
        chooseCountryButton.setNextFocusDownId(fullscreenButton.getId());
        chooseCountryButton.setNextFocusRightId(menuButton.getId()); menuButton.setNextFocusDownId(chooseCountryButton.getId());
        categoryList.setNextFocusUpId(viewAllButton.getId()); categoryList.setNextFocusRightId(channelList.getId());
        // On phones categoryList is detached, so pressing down from View all goes straight to the
        // channel list.
        viewAllButton.setNextFocusUpId(searchBox.getId()); viewAllButton.setNextFocusDownId(isTablet ? categoryList.getId() : channelList.getId()); countryFavoritesButton.setNextFocusUpId(searchBox.getId()); channelList.setNextFocusLeftId(categoryList.getId()); channelList.setNextFocusUpId(searchBox.getId());
        searchBox.setNextFocusDownId(channelList.getId()); searchBox.setNextFocusUpId(fullscreenButton.getId()); searchBox.setNextFocusRightId(refreshButton.getId());
        refreshButton.setNextFocusLeftId(searchBox.getId()); refreshButton.setNextFocusDownId(channelList.getId()); refreshButton.setNextFocusUpId(menuButton.getId());
        fullscreenButton.setNextFocusDownId(searchBox.getId()); fullscreenButton.setNextFocusUpId(menuButton.getId());
        liveTvButton.setNextFocusRightId(showsButton.getId()); liveTvButton.setNextFocusDownId(fullscreenButton.getId());
        showsButton.setNextFocusLeftId(liveTvButton.getId()); showsButton.setNextFocusDownId(refreshButton.getId());
        categoryList.setOnKeyListener(new DpadKeyListener(this, 1));

        countryPickerPanel = createVerticalLayout();
        // Added after the guide, also with weight 1; while the guide is GONE, the picker takes the
        // whole height.
        root.addView(countryPickerPanel, new LinearLayout.LayoutParams(-1, 0, 1));
        Button openHome = createMenuButton(activity.getString(R.string.l10n_home), new LiveTvMenuAction(navigator, 6));
        // Being focusable in touch mode lets requestFocus succeed without a D-pad, which makes
        // this the picker's first focus target.
        openHome.setFocusableInTouchMode(true); openHome.requestFocus();
        LinearLayout modeRow = createHorizontalLayout(); modeRow.addView(openHome);
        Button openFavorites = createMenuButton(activity.getString(R.string.live_favorites), new LiveTvMenuAction(navigator, 7)); openFavorites.setTag("live-favorites"); modeRow.addView(openFavorites);
        View modeSpacer = new View(activity);
        modeRow.addView(modeSpacer, new LinearLayout.LayoutParams(0, 1, 1));
        modeRow.addView(createMenuButton(activity.getString(R.string.l10n_refresh), new ButtonActionTask(refreshButton, 0)));
        countryPickerPanel.addView(modeRow);
        TextView pickerTitle = ThemeUtils.createBoldLabel(activity, activity.getString(R.string.l10n_where_would_you_like_to_watch), landscape ? 32.0F : 26.0F);
        ThemeUtils.setPaddingDp(6.0F, 8.0F, pickerTitle);
        countryPickerPanel.addView(pickerTitle);
        loadingLabel = ThemeUtils.createTextView(activity, activity.getString(R.string.l10n_loading_countries), 16.0F, ThemeUtils.colorTextSecondary);
        ThemeUtils.setPaddingDp(6.0F, 8.0F, loadingLabel);
        countryPickerPanel.addView(loadingLabel);
        statusLabel.addTextChangedListener(new InputTextWatcher(0, this));

        countrySearchBox = new EditText(activity);
        countrySearchBox.setSingleLine();
        countrySearchBox.setHint(activity.getString(R.string.l10n_find_a_country));
        countrySearchBox.setTextColor(ThemeUtils.colorTextPrimary);
        countrySearchBox.setHintTextColor(ThemeUtils.colorTextMuted);
        countrySearchBox.setTextSize(18.0F);
        countrySearchBox.setBackground(ThemeUtils.createRoundedDrawable(-15195600, 12.0F, activity));
        ThemeUtils.setPaddingDp(16.0F, 0.0F, countrySearchBox);
        countryPickerPanel.addView(countrySearchBox, new LinearLayout.LayoutParams(-1, dp(48)));

        countryGrid = new GridView(activity);
        // Four country columns on tablets, two on phones.
        countryGrid.setNumColumns(landscape ? 4 : 2);
        countryGrid.setVerticalSpacing(dp(12));
        countryGrid.setHorizontalSpacing(dp(12));
        countryGrid.setPadding(dp(4), dp(16),
                dp(4), dp(4));
        // The outlined selector is drawn over the cells, so the focused country card shows an
        // accent border.
        countryGrid.setSelector(ThemeUtils.createOutlinedDrawable(574422886, accent,
                14.0F, 3.0F, activity));
        countryGrid.setDrawSelectorOnTop(true);
        countryPickerPanel.addView(countryGrid, new LinearLayout.LayoutParams(-1, 0, 1));
        countryGrid.setOnItemClickListener(new ListItemClickListener(this, navigator, 1));
        // Each edit of the country query goes to InputTextWatcher mode 1. The IME search action
        // and D-pad keys have their own listeners below.
        countrySearchBox.addTextChangedListener(new InputTextWatcher(1, this));
        // Shows a search action on the soft keyboard, which SearchEditorListener receives.
        countrySearchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        countrySearchBox.setOnEditorActionListener(new SearchEditorListener(this, activity));
        countrySearchBox.setOnKeyListener(new DpadKeyListener(this, 0));

        // The guide starts hidden and fully transparent, and its 240ms fade to full alpha is
        // started now while it is still GONE.
        contentPanel.setVisibility(View.GONE);
        contentPanel.setAlpha(0f);
        contentPanel.animate().alpha(1f).setDuration(240L).start();
    }

    /**
     * Removes the view from its current parent when that parent is a ViewGroup; it does nothing
     * for a detached view or one whose parent is the view root.
     */
    public static void detachFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Gives focus a home after it has been lost. In picker mode it acts only when nothing in root
     * has focus and at least one country is listed, and then it focuses the grid. In guide mode,
     * focus resting on root itself or on the video content also counts as lost, and
     * chooseCountryButton takes it.
     */
    public final void restoreFocus() {
        if (searchMode) {
            View focused = root.findFocus();
            if (focused != null || countryCodes.isEmpty()) return;
            countryGrid.requestFocus();
        } else {
            View focused = root.findFocus();
            if (focused == null || focused == root || focused == content) chooseCountryButton.requestFocus();
        }
    }

    public final void runSearch() {
        // Pre-increment, so the first search carries 1 and each later one a larger number.
        final long generation = ++searchGeneration;
        // cancel(true) interrupts a running task; a task that has finished or was already
        // cancelled is unaffected.
        if (pendingSearch != null) pendingSearch.cancel(true);
        // Focus, emptiness and grid position are read here on the calling thread, because the task
        // runs on the executor's thread.
        final boolean hadFocus = countryGrid.hasFocus();
        final boolean channelsEmpty = channels.isEmpty();
        final int savedPosition =
                countryGrid.getSelectedItemPosition();
        final String query = countrySearchBox.getText().toString();
        // Copies of the country lists are passed, so a later updateGuide that clears countryCodes
        // and countryNames cannot change what a queued or running task reads.
        CountryFilterTask task = new CountryFilterTask(this, query,
                new ArrayList<>(countryCodes), new ArrayList<>(countryNames),
                generation, hadFocus, channelsEmpty, savedPosition);
        // Queued behind any earlier search on the shared single thread.
        pendingSearch = searchExecutor.submit(task);
    }

    /**
     * Picks the focus target in the category area, in this order: the favorites button when it is
     * selected and on screen; View all on phones; the category list on tablets when it has rows,
     * selecting the current category or row 0 when indexOf returns -1; otherwise
     * chooseCountryButton.
     */
    public final void focusCategories() {
        if (countryFavoritesButton.isSelected() && countryFavoritesButton.isShown()) countryFavoritesButton.requestFocus();
        else if (!isTablet) viewAllButton.requestFocus();
        else if (categoryList.getCount() > 0) {
            categoryList.requestFocus(); if (categoryList.getSelectedItemPosition() < 0)
                categoryList.setSelection(Math.max(0, categoryIds.indexOf(selectedCategory)));
        } else chooseCountryButton.requestFocus();
    }

    /**
     * Moves focus into the channel list and selects row 0 when nothing is selected; a disabled or
     * empty list hands focus to focusCategories instead.
     */
    public final void focusChannelList() {
        if (channelList.isEnabled() && channelList.getCount() > 0) {
            channelList.requestFocus(); if (channelList.getSelectedItemPosition() < 0) channelList.setSelection(0);
        } else focusCategories();
    }

    /**
     * Switches from the picker to the guide. The keyboard is hidden and the runnable is posted
     * only when coming from the picker, so a repeat call while the guide is showing only sets the
     * visibilities again.
     */
    public final void showGuide() {
        boolean wasSearchMode = searchMode;
        if (wasSearchMode) {
            countrySearchBox.clearFocus();
            ((InputMethodManager) activity.getSystemService("input_method")).hideSoftInputFromWindow(countrySearchBox.getWindowToken(), 0);
        }
        searchMode = false;
        countryPickerPanel.setVisibility(View.GONE);
        contentPanel.setVisibility(View.VISIBLE);
        // Posted rather than run inline, so it runs on the UI thread after the current message has
        // finished.
        if (wasSearchMode) contentPanel.post(new ChannelPickerRunnable(this, 0));
    }

    /**
     * Pushes new guide state into the views. The favorites button and the guide label are updated
     * on every call. The country and category lists, chips and search are rebuilt only when
     * catalog is non-null and its derived key differs from the previous one.
     */
    public final void updateGuide(ChannelIndex catalog, String country, String category, int channelCount,
                                  boolean searchAll, boolean showFavorites) {
        selectedCountry = country;
        selectedCategory = category;
        // "~COUNTRY_FAVORITES" is the category value that marks the country favorites view as
        // selected.
        boolean favoritesSelected = "~COUNTRY_FAVORITES".equals(category);
        // The star character is stripped from the favorites string and the result is trimmed, so
        // the label reads as the country name followed by the plain favorites word.
        String favoritesLabel = ChannelIndex.countryName(activity, country) + " "
                + activity.getString(R.string.live_favorites).replace("\u2605", "").trim();
        // Read before the visibility change, because hiding a focused view takes its focus away.
        boolean favoritesHadFocus = countryFavoritesButton.hasFocus();
        // Shown only when favorites are enabled and a country is set; an empty country hides it.
        countryFavoritesButton.setVisibility(showFavorites && !country.isEmpty() ? View.VISIBLE : View.GONE);
        countryFavoritesButton.setText(favoritesLabel);
        countryFavoritesButton.setContentDescription(favoritesLabel);
        countryFavoritesButton.setSelected(favoritesSelected);
        countryFavoritesButton.setTextColor(favoritesSelected ? -16052199 : ThemeUtils.colorTextPrimary);
        countryFavoritesButton.setBackground(ThemeUtils.createRoundedDrawable(
                favoritesSelected ? ThemeUtils.colorAccent : -14931655, 8.0F, activity));
        countryFavoritesButton.setNextFocusRightId(channelList.getId());
        countryFavoritesButton.setNextFocusDownId(isTablet ? categoryList.getId() : channelList.getId());
        countryFavoritesButton.setNextFocusLeftId(viewAllButton.getId());
        // With favorites enabled, pressing right from View all goes to the favorites button;
        // otherwise it goes straight to the channel list.
        viewAllButton.setNextFocusRightId(showFavorites ? countryFavoritesButton.getId() : channelList.getId());
        // If the button that is now hidden had focus, focus moves to View all instead of being
        // dropped.
        if (favoritesHadFocus && countryFavoritesButton.getVisibility() != View.VISIBLE) {
            viewAllButton.requestFocus();
        }
        if (catalog != null) {
            ArrayList<CountryGroup> entries = new ArrayList<>();
            entries.addAll(catalog.getPriorityCountries());
            entries.addAll(catalog.getOtherCountries());
            // Key of everything the lists below are built from; they are rebuilt only when it changes.
            String stateKey = country + ":" + category;
            for (CountryGroup entry : entries) {
                stateKey = stateKey + "/" + entry.code + (entry.groups.isEmpty() ? "" : "+");
            }
            CountryGroup current = catalog.getCountry(country);
            if (current != null) {
                stateKey = stateKey + current.sortedNames.keySet();
            }
            // When the key is unchanged, the method skips the lists, the adapter, the chips and
            // the search, which leaves the current selection and scroll alone.
            if (!stateKey.equals(lastStateKey)) {
                lastStateKey = stateKey;
                // Captured before setAdapter resets the list; it is -1 when nothing is selected.
                int selectedPosition = categoryList.getSelectedItemPosition();
                boolean listHadFocus = categoryList.hasFocus();
                countryCodes.clear();
                countryNames.clear();
                for (CountryGroup entry : entries) {
                    // Countries without groups are skipped in both lists together, so countryCodes
                    // and countryNames stay index-aligned.
                    if (!entry.groups.isEmpty()) {
                        countryCodes.add(entry.code);
                        countryNames.add(entry.flag + "  " + ChannelIndex.countryName(activity, entry.code));
                    }
                }
                // -1 when the chosen country is not among the listed ones; both texts then fall
                // back to their choose-country and none strings.
                int countryIndex = countryCodes.indexOf(country);
                String buttonText = activity.getString(R.string.l10n_1_s_change_country,
                        countryIndex >= 0 ? countryNames.get(countryIndex) : activity.getString(R.string.l10n_choose_country));
                chooseCountryButton.setText(buttonText);
                chooseCountryButton.setContentDescription(activity.getString(R.string.l10n_browse_1_d_countries_selected_2_s,
                        Integer.valueOf(countryCodes.size()),
                        countryIndex >= 0 ? countryNames.get(countryIndex) : activity.getString(R.string.l10n_none)));
                // The all-channels entry with id "*" is placed at index 0 of both lists, so ids
                // and labels stay aligned one to one.
                categoryIds.clear();
                categoryIds.add("*");
                ArrayList<String> categoryLabels = new ArrayList<>();
                categoryLabels.add(activity.getString(R.string.l10n_all_channels));
                if (current != null) {
                    for (String id : (Set<String>) current.sortedNames.keySet()) {
                        categoryIds.add(id);
                        categoryLabels.add(ChannelIndex.cleanGroupName(id));
                    }
                }
                categoryList.setAdapter(new TextRowAdapter(this, activity, categoryLabels, 1));
                if (listHadFocus) {
                    categoryList.requestFocus();
                    // Clamped into range: a previous position of -1 becomes 0, and position 7 on a
                    // list that shrank to 4 labels becomes 3.
                    categoryList.setSelection(Math.max(0, Math.min(selectedPosition, categoryLabels.size() - 1)));
                }
                // The count includes the all-channels row, so a country with 5 groups shows 6.
                viewAllButton.setText(activity.getString(R.string.l10n_view_all_1_d, Integer.valueOf(categoryIds.size())));
                if (!isTablet) {
                    // Chips are rebuilt from scratch each time the key changes.
                    categoryRow.removeAllViews();
                    Button selectedChip = null;
                    for (int index = 0; index < categoryIds.size(); index++) {
                        String id = categoryIds.get(index);
                        // Matched by id against the requested category, not by the list's selected
                        // index.
                        boolean selected = id.equals(category);
                        // Only the first 12 categories get a chip, plus the selected one.
                        if (index < 12 || selected) {
                            // Example: with 20 ids and the selected one at index 15, chips are
                            // made for indexes 0 to 11 and 15, which is 13 chips in all.
                            String label = categoryLabels.get(index);
                            Button chip = createMenuButton((selected ? "\u2713  " : "") + label,
                                    new GuideAction(6, this, id));
                            chip.setTextSize(14.0F);
                            chip.setSingleLine(true);
                            chip.setMaxWidth(dp(180));
                            chip.setEllipsize(TextUtils.TruncateAt.END);
                            chip.setSelected(selected);
                            chip.setTextColor(selected ? -16052199 : ThemeUtils.colorTextPrimary);
                            chip.setBackground(ThemeUtils.createRoundedDrawable(selected ? ThemeUtils.colorAccent
                                    : -14931655, 20.0F, activity));
                            chip.setContentDescription(activity.getString(R.string.l10n_1_s_2_s, label,
                                    activity.getString(selected ? R.string.l10n_selected_category
                                            : R.string.l10n_choose_category)));
                            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, dp(44));
                            params.setMargins(dp(3), dp(4), dp(5), dp(4));
                            categoryRow.addView(chip, params);
                            if (selected) {
                                selectedChip = chip;
                            }
                        }
                    }
                    // More than 12 ids means some chips were skipped, so a trailing button uses
                    // the same ChannelPickerRunnable mode as View all.
                    if (categoryIds.size() > 12) {
                        categoryRow.addView(createMenuButton(activity.getString(R.string.l10n_more_categories),
                                new ChannelPickerRunnable(this, 2)));
                    }
                    if (selectedChip != null) {
                        // Placed on categoryScroll's queue together with the selected chip, so it
                        // runs only after this rebuild has finished adding the chips.
                        categoryScroll.post(new GuideAction(7, this, selectedChip));
                    }
                }
                // The country lists have just been replaced, so the picker filter runs again
                // against fresh copies of them.
                runSearch();
            }
        }
        // Guide heading: either the search-all or the channel guide label, formatted with
        // channelCount.
        String guideText = activity.getString(R.string.l10n_1_s_2_d,
                activity.getString(searchAll ? R.string.l10n_search_all_countries : R.string.l10n_channel_guide),
                Integer.valueOf(channelCount));
        guideLabel.setText(guideText);
    }

    public final LinearLayout createHorizontalLayout() {
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout;
    }

    /**
     * Every button gets a fresh generated id so it can serve as a next-focus target, along with
     * the default rounded background, a 38dp height and 3dp side margins. Callers override size
     * and colors afterward. Clicks reach action through RunnableClickListener.
     */
    public final Button createMenuButton(String text, Runnable action) {
        Button button = new Button(activity); button.setId(View.generateViewId());
        button.setText(text); button.setAllCaps(false); button.setTextColor(ThemeUtils.colorTextPrimary); button.setTextSize(isTablet ? 13.0F : 11.0F);
        button.setPadding(dp(12), 0, dp(12), 0); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setBackground(ThemeUtils.createRoundedDrawable(-14931655, 8.0F, activity));
        button.setOnClickListener(new RunnableClickListener(action, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(38)); params.setMargins(dp(3), dp(4), dp(3), dp(4)); button.setLayoutParams(params); return button;
    }

    public final LinearLayout createVerticalLayout() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    /**
     * Converts density-independent pixels to pixels for this activity's display through
     * ThemeUtils.
     */
    public final int dp(int value) { return ThemeUtils.dpToPx(activity, value); }

}
