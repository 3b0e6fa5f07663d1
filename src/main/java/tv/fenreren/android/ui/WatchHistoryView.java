/*
 * Shows one content kind's recent watch history as cards, each with a focusable label and a remove
 * button. rebuild reads entries from the WatchHistory store, clears every child view and recreates
 * them, and can move focus to one remove button. The constructor calls it once, and
 * HistoryRemoveListener calls it after each removal. The horizontal flag selects the layout: true
 * gives a stacked list with an empty label, and false gives a titled scrolling row that disappears
 * when empty.
 */
package tv.fenreren.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.diagnostics.UiCallbackTask;
import app.dispatch.WorkerTask;
import media.ContentKind;
import media.MediaItem;
import app.playback.HistoryEntry;
import app.playback.WatchHistory;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.R;

import java.util.ArrayList;

public final class WatchHistoryView extends LinearLayout {
   public final ContentKind source;
   public final boolean horizontal;
   public final ItemSelectListener listener;
   /**
    * Replaced on each rebuild of the scrolling layout, and read at the next rebuild to carry the
    * scroll offset across.
    */
   public HorizontalScrollView scrollView;
   public final WatchHistory store;
   /**
    * Run after a removal when not null.
    */
   public final Runnable onChanged;

   public WatchHistoryView(MainActivity activity, ContentKind source, boolean horizontal, ItemSelectListener listener, WorkerTask onChanged) {
      super(activity);
      this.source = source;
      this.horizontal = horizontal;
      this.listener = listener;
      this.onChanged = onChanged;
      this.store = new WatchHistory(activity);
      // 1 is vertical, so the header and the row or empty label stack top to bottom.
      this.setOrientation(1);
      this.rebuild(-1);
   }

   public final void rebuild(int focusIndex) {
      HorizontalScrollView previousScroll = this.scrollView;
      // Read before removeAllViews discards the old row. It is 0 on the first build or when the
      // stacked layout was used.
      int scrollX = previousScroll == null ? 0 : previousScroll.getScrollX();

      this.removeAllViews();
      ArrayList entries = this.store.recentByKind(this.source);
      boolean empty = entries.isEmpty();
      // LinearLayout orientation for the card row: true gives 1 (cards stacked at full width), and
      // false gives 0 (cards side by side in a scroll view).
      int orientation = this.horizontal ? 1 : 0;
      // Only the scrolling layout goes GONE (8) when empty. The stacked layout stays visible to
      // show its empty label.
      this.setVisibility(empty && orientation == 0 ? 8 : 0);
      if (entries.isEmpty()) {
         if (orientation != 0) {
            TextView emptyLabel = ThemeUtils.createTextView(this.getContext(), this.getContext().getString(R.string.nothing_here_yet), 15.0F, ThemeUtils.colorTextSecondary);
            ThemeUtils.setPaddingDp(20.0F, 16.0F, emptyLabel);
            this.addView(emptyLabel);
         }
         return;
      }

      if (orientation == 0) {
         this.addView(ThemeUtils.createBoldLabel(this.getContext(), this.getContext().getString(R.string.continue_watching), 17.0F));
      }

      LinearLayout row = new LinearLayout(this.getContext());
      row.setOrientation(orientation);
      if (orientation != 0) {
         this.addView(row, new LinearLayout.LayoutParams(-1, -2));
      } else {
         (this.scrollView = new HorizontalScrollView(this.getContext())).setHorizontalScrollBarEnabled(false);
         this.scrollView.addView(row);
         this.addView(this.scrollView, new LinearLayout.LayoutParams(-1, -2));
         // Restore the previous horizontal scroll position once laid out.
         this.scrollView.post(new UiCallbackTask(scrollX, 11, this));
      }

      // Filled in entry order, so focusIndex equals the card position.
      ArrayList removeButtons = new ArrayList<>();

      for (int i = 0; i < entries.size(); i++) {
         HistoryEntry entry = (HistoryEntry)entries.get(i);
         FrameLayout card = new FrameLayout(this.getContext());
         card.setBackground(ThemeUtils.createRoundedDrawable(ThemeUtils.colorSurface, 10.0F, this.getContext()));
         Context context = this.getContext();
         long position = entry.position;
         MediaItem item = entry.item;
         String continueText = context.getString(R.string.continue_from_time, WatchHistory.formatTime(position));
         Context labelContext = this.getContext();
         StringBuilder builder = new StringBuilder();
         String title = item.title;
         TextView label = ThemeUtils.createTextView(labelContext, title + "\n" + continueText, 14.0F, ThemeUtils.colorTextPrimary);
         label.setMaxLines(3);
         // 16 is Gravity.CENTER_VERTICAL.
         label.setGravity(16);
         label.setFocusable(true);
         label.setContentDescription(title + ", " + continueText);
         // The 44 dp right margin keeps the label clear of the 44 dp remove button, so D-pad right reaches it.
         label.setPadding(ThemeUtils.dpToPx(this.getContext(), 12.0F), ThemeUtils.dpToPx(this.getContext(), 6.0F), ThemeUtils.dpToPx(this.getContext(), 6.0F), ThemeUtils.dpToPx(this.getContext(), 6.0F));
         label.setOnClickListener(new ActionClickListener(4, this, entry));
         FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(-1, -1);
         labelParams.rightMargin = ThemeUtils.dpToPx(this.getContext(), 44.0F);
         card.addView(label, labelParams);
         // The button shows the multiplication sign as its close glyph.
         TextView removeButton = ThemeUtils.createTextView(this.getContext(), "\u00d7", 20.0F, ThemeUtils.colorTextSecondary);
         // 17 is Gravity.CENTER.
         removeButton.setGravity(17);
         removeButton.setFocusable(true);
         removeButton.setContentDescription(this.getContext().getString(R.string.remove_watch_history, title));
         // The tag is built from media type and id: type T with id 42 gives "remove-history:T:42".
         removeButton.setTag("remove-history:" + item.mediaType + ":" + item.mediaId);
         removeButton.setBackground(ThemeUtils.createRoundedDrawable(1141905956, 22.0F, this.getContext()));
         removeButton.setOnFocusChangeListener(new FocusHighlightListener3(2, this, removeButton));
         // Passing i lets the listener ask rebuild to focus the same slot afterwards.
         removeButton.setOnClickListener(new HistoryRemoveListener(this, removeButton, entry, i));
         // A 44 dp square in the card's top-right corner (53 is Gravity.TOP | Gravity.RIGHT).
         card.addView(removeButton, new FrameLayout.LayoutParams(ThemeUtils.dpToPx(this.getContext(), 44.0F), ThemeUtils.dpToPx(this.getContext(), 44.0F), 53));
         removeButtons.add(removeButton);
         // Cards are full width in the stacked layout, and 210 dp wide with a 10 dp right gap in
         // the scrolling row. Both are 76 dp tall.
         ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(orientation != 0 ? -1
                 : ThemeUtils.dpToPx(this.getContext(), 210.0F), ThemeUtils.dpToPx(this.getContext(), 76.0F));
         params.setMargins(0, ThemeUtils.dpToPx(this.getContext(), 6.0F), orientation != 0 ? 0 : ThemeUtils.dpToPx(this.getContext(), 10.0F),
                 ThemeUtils.dpToPx(this.getContext(), 12.0F));
         row.addView(card, params);
      }

      // The index is clamped to the last button: a focusIndex of 4 with 3 buttons focuses index 2.
      if (focusIndex >= 0 && !removeButtons.isEmpty()) {
         ((View)removeButtons.get(Math.min(focusIndex, removeButtons.size() - 1))).requestFocus();
      }

      this.requestLayout();
   }
}
