/*
 * Handles a click on a watch-history remove button. Under the WatchHistory lock it drops every
 * recent entry of the clicked item, along with that entry's saved progress and saved key. It then
 * queues a persist task on the history executor, rebuilds the history view, and runs the view's
 * change callback if it has one.
 */
package tv.fenreren.android.ui;

import android.view.View;
import android.widget.TextView;

import app.dispatch.TaskRunnable2;
import media.MediaItem;
import app.playback.HistoryEntry;
import app.playback.SafeRunnable;
import app.playback.WatchHistory;

import java.util.Iterator;

public final class HistoryRemoveListener implements View.OnClickListener {
   public final WatchHistoryView historyView;
   public final TextView removeButton;
   public final HistoryEntry entry;
   public final int position;

   public HistoryRemoveListener(WatchHistoryView historyView, TextView removeButton, HistoryEntry entry, int position) {
      this.historyView = historyView;
      this.removeButton = removeButton;
      this.entry = entry;
      this.position = position;
   }

   @Override
   public final void onClick(View v) {
      WatchHistoryView historyView = this.historyView;
      View removeButton = this.removeButton;
      HistoryEntry entry = this.entry;
      int position = this.position;
      // Read before rebuild, which replaces this button with a new view.
      boolean hadFocus = removeButton.hasFocus();
      WatchHistory store = historyView.store;
      MediaItem item = entry.item;
      store.ensureLoaded();
      synchronized (WatchHistory.lock) {
         // While history is not loaded yet, the item key is also recorded in pendingRemovals,
         // alongside the in-memory removal below.
         if (!WatchHistory.loaded) {
            WatchHistory.pendingRemovals.add(WatchHistory.itemKey(item));
         }
         // Drop every stored entry of the same item together with its saved progress.
         Iterator iterator = WatchHistory.recent.iterator();
         while (iterator.hasNext()) {
            HistoryEntry other = (HistoryEntry) iterator.next();
            // The match is on the item key alone, so entries for every season and episode of the
            // item are removed, each with its own progress key.
            if (WatchHistory.itemKey(other.item).equals(WatchHistory.itemKey(item))) {
               String key = WatchHistory.progressKey(other.item, other.season, other.episode);
               WatchHistory.byProgressKey.remove(key);
               iterator.remove();
            }
         }
         WatchHistory.removeSavedKey(WatchHistory.itemKey(item));
      }
      // The persist task runs on the history executor after the lock is released.
      TaskRunnable2 persistTask = new TaskRunnable2(27, store, item);
      WatchHistory.executor.execute(new SafeRunnable(persistTask, 0));
      // -1 asks rebuild for no focus change. Otherwise rebuild clamps the index to the last
      // remaining button: removing the last of 3 cards at position 2 focuses index 1.
      historyView.rebuild(!hadFocus ? -1 : position);
      Runnable onChanged = historyView.onChanged;
      if (onChanged != null) {
         onChanged.run();
      }
   }
}
