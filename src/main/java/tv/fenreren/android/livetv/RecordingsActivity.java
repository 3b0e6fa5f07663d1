/*
 * Shows the recordings library as a view tree built in code: a header, a Saved/Scheduled tab row,
 * an action row and a scrolling list. Background work runs on a single-thread executor through
 * RecordingsActionRunnable codes, while a main-thread Handler reposts refreshTask every 5 s for as
 * long as the activity is resumed. The destroyed and loading flags gate refreshRecordings, so
 * refreshes do not pile up or run after teardown. The static showScheduleDialog, used from
 * LiveTvActivity, first checks the exact-alarm permission and then offers a start/end picker with
 * a default one-hour window.
 */
package tv.fenreren.android.livetv;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.dispatch.WorkerTask;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import screen.ScreenMode;

import tv.fenreren.android.ui.ThemeUtils;

/** Built-in library containing saved programs and future schedules. */
public final class RecordingsActivity extends Activity {

  /** Read and ignored by the DVR listeners (kept as the 0 they read). */
  public static final int DEFAULT_CODE = 0;
  /**
   * Created in onCreate before any task is queued.
   */
  public RecordingStore store;
  public LinearLayout recordingsList;
  /**
   * Set in onDestroy; refreshTask and refreshRecordings check it so that nothing is queued after
   * the executor shuts down.
   */
  public boolean destroyed;
  /**
   * Set by refreshRecordings before it queues a refresh; while it is true, further refresh
   * requests are dropped.
   */
  public boolean loading;
  /**
   * Selects which tab buildLayout highlights and the labels on the tab and bulk-action buttons.
   */
  public boolean scheduledTab;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Tasks run one at a time in submission order, so the task queued in onCreate runs before the
   * first refresh that buildLayout queues.
   */
  public final ExecutorService executor =
      Executors.newSingleThreadExecutor();
  public String statusText = "";
  /**
   * Reposts itself every 5000 ms until destroyed is set or onPause removes it.
   */
  public final Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
      if (!destroyed) {
        refreshRecordings();
        mainHandler.postDelayed(this, 5000L);
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    store = new RecordingStore(this);
    executor.execute(new RecordingsActionRunnable(this, 8));
    ScreenMode.enterImmersive(this);
    buildLayout();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Posting right away refreshes the list on every resume; if a refresh is already loading, this
    // run is skipped by the loading check.
    mainHandler.post(refreshTask);
  }

  @Override
  public void onPause() {
    mainHandler.removeCallbacks(refreshTask);
    super.onPause();
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    // Clears every pending message, including a queued refreshTask. shutdown lets queued tasks
    // finish but makes later execute calls throw.
    mainHandler.removeCallbacksAndMessages(null);
    executor.shutdown();
    super.onDestroy();
  }

  /**
   * Each call replaces the whole content view and recordingsList, and resets statusText.
   */
  public void buildLayout() {
    statusText = "";
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(ThemeUtils.colorBackground);
    ThemeUtils.setPaddingDp(24f, 20f, root);
    setContentView(root);

    LinearLayout header = new LinearLayout(this);
    Button back = createNavButton("‹ Back", new RecordingsActionRunnable(this, 9));
    header.addView(back);

    TextView title = ThemeUtils.createBoldLabel(this, "My Recordings", 28f);
    ThemeUtils.setPaddingDp(16f, 8f, title);
    header.addView(title, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    root.addView(header);
    TextView hint = ThemeUtils.createTextView(this, "Your live TV, on your time. Saved on this device.", 15f,
        ThemeUtils.colorTextSecondary);
    ThemeUtils.setPaddingDp(0f, 12f, hint);
    root.addView(hint);

    LinearLayout actions = new LinearLayout(this);
    // The two tab buttons must be added first, because the loop below moves children 0 and 1 into
    // the tab row.
    actions.addView(createNavButton(scheduledTab ? "Saved" : "✓ Saved", new RecordingsActionRunnable(this, 10)));
    actions.addView(createNavButton(scheduledTab ? "✓ Scheduled" : "Scheduled",
        new RecordingsActionRunnable(this, 11)));
    actions.addView(createNavButton("+ Schedule", new RecordingsActionRunnable(this, 0)));
    actions.addView(createNavButton(scheduledTab ? "Cancel all schedules" : "Delete all saved",
        new RecordingsActionRunnable(this, 1)));

    // The first two buttons move into their own tab row; the selected tab is highlighted.
    LinearLayout tabs = new LinearLayout(this);
    for (int i = 0; i < 2; i++) {
      // Always index 0, because removing a child shifts the next one down. For example, when
      // scheduledTab is true, i=1 picks Scheduled and gives it the accent background with
      // background-coloured text.
      View tab = actions.getChildAt(0);
      actions.removeView(tab);
      LinearLayout.LayoutParams tabGrid = new LinearLayout.LayoutParams(
          0, ThemeUtils.dpToPx(this, 48f), 1f);
      tabGrid.setMargins(0, 0, ThemeUtils.dpToPx(this, 6f), 0);
      tabs.addView(tab, tabGrid);
      if (i == (scheduledTab ? 1 : 0)) {
        tab.setBackground(ThemeUtils.createRoundedDrawable(ThemeUtils.colorAccent, 12f, this));
        ((Button) tab).setTextColor(ThemeUtils.colorBackground);
      }
    }
    root.addView(tabs, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ThemeUtils.dpToPx(this, 58f)));
    // The two buttons left in the action row get equal weight with a 6 dp gap.
    for (int i = 0; i < actions.getChildCount(); i++) {
      LinearLayout.LayoutParams actionGrid = new LinearLayout.LayoutParams(
          0, ThemeUtils.dpToPx(this, 48f), 1f);
      actionGrid.setMargins(0, 0, ThemeUtils.dpToPx(this, 6f), 0);
      actions.getChildAt(i).setLayoutParams(actionGrid);
    }
    root.addView(actions, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ThemeUtils.dpToPx(this, 58f)));

    ScrollView scrollView = new ScrollView(this);
    recordingsList = new LinearLayout(this);
    recordingsList.setOrientation(LinearLayout.VERTICAL);
    scrollView.addView(recordingsList);
    root.addView(scrollView, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    // Runs after recordingsList exists, so the result has a list to fill.
    refreshRecordings();
  }

  public Button createNavButton(String textValue, Runnable action) {
    Button button = new Button(this);
    button.setText(textValue);
    button.setAllCaps(false);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setTextSize(14f);
    ThemeUtils.setPaddingDp(18f, 8f, button);
    button.setTextColor(ThemeUtils.colorTextPrimary);
    button.setBackground(ThemeUtils.createRoundedDrawable(ThemeUtils.colorSurfaceHigh, 12f, this));
    button.setOnClickListener(new RunnableClickListener(action, 2));
    button.setOnFocusChangeListener(new FocusHighlight(1));
    return button;
  }

  public void refreshRecordings() {
    // For example, a tick from refreshTask during an unfinished load returns here without queuing
    // a second task.
    if (loading || destroyed) return;
    loading = true;
    executor.execute(new RecordingsActionRunnable(this, 2));
  }

  public static void showScheduleDialog(LiveTvActivity activity, String key, String name, String group) {
    // Without the exact-alarm grant, only a prompt to open settings is shown and no picker is
    // built.
    if (!DvrScheduler.canScheduleExact(activity)) {
      new AlertDialog.Builder(activity).setTitle("Allow scheduled recordings")
          .setMessage("Enable Alarms & reminders so recordings can start at the time you choose. Then return here to create your schedule.")
          .setPositiveButton("Open settings", new LiveTvDialogListener(activity, 4))
          .setNegativeButton("Not now", null)
          .show();
      return;
    }
    // Default window: starts five minutes from now on a whole minute and lasts one hour.
    Calendar start = Calendar.getInstance();
    Calendar end = Calendar.getInstance();
    start.add(Calendar.MINUTE, 5);
    start.set(Calendar.SECOND, 0);
    start.set(Calendar.MILLISECOND, 0);
    // For example, at 14:03:27 the start becomes 14:08:00.000 and the end 15:08:00.000.
    end.setTimeInMillis(start.getTimeInMillis() + 3600000L);

    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    ThemeUtils.setPaddingDp(20f, 16f, content);
    content.addView(ThemeUtils.createTextView(activity, name, 18f, ThemeUtils.colorTextPrimary));
    content.addView(ThemeUtils.createTextView(activity,
        "Keep this device powered on and online. One channel at a time; up to 6 hours per recording. Times use "
        + TimeZone.getDefault().getDisplayName() + ".", 14f, ThemeUtils.colorTextSecondary));

    // Each row edits its Calendar in place; updateLabels runs once to fill both button labels
    // before any pick.
    Calendar[] calendars = {start, end};
    for (int i = 0; i < 2; i++) {
      Calendar calendar = calendars[i];
      Button dateButton = new Button(activity);
      Button timeButton = new Button(activity);
      WorkerTask updateLabels = new WorkerTask(dateButton, calendar, start, timeButton, 9);
      updateLabels.run();
      dateButton.setOnClickListener(new DateTimePickerClickListener(activity, calendar, updateLabels, 0));
      timeButton.setOnClickListener(new DateTimePickerClickListener(activity, calendar, updateLabels, 1));

      LinearLayout row = new LinearLayout(activity);
      Button[] buttons = {dateButton, timeButton};
      for (int j = 0; j < 2; j++) {
        Button rowButton = buttons[j];
        rowButton.setAllCaps(false);
        rowButton.setTextColor(ThemeUtils.colorTextPrimary);
        rowButton.setTextSize(15f);
        rowButton.setBackground(ThemeUtils.createRoundedDrawable(ThemeUtils.colorSurfaceHigh, 12f, activity));
        ThemeUtils.setPaddingDp(12f, 0f, rowButton);
        rowButton.setOnFocusChangeListener(new FocusHighlight(3));
        int height = ThemeUtils.dpToPx(activity, 52f);
        // The date button takes two thirds of the row and the time button one third, with an 8 dp
        // gap after the date.
        float weight = rowButton == dateButton ? 2f : 1f;
        LinearLayout.LayoutParams rowGrid = new LinearLayout.LayoutParams(0, height, weight);
        rowGrid.setMargins(0, ThemeUtils.dpToPx(activity, 12f),
            rowButton == dateButton ? ThemeUtils.dpToPx(activity, 8f) : 0, 0);
        row.addView(rowButton, rowGrid);
      }
      content.addView(row);
    }

    ScrollView scrollView = new ScrollView(activity);
    scrollView.addView(content);
    // Schedule has no click listener here. RecordingDialogShowListener receives the dialog, the
    // channel key, name and group, and both Calendars once the dialog is shown.
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Schedule recording").setView(scrollView)
        .setNegativeButton("Cancel", null).setPositiveButton("Schedule", null).create();
    dialog.setOnShowListener(new RecordingDialogShowListener(dialog, key, name, group, start, end, activity));
    dialog.show();
  }
}
