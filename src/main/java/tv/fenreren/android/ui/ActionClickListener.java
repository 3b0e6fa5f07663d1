/*
 * Dispatches a click by kind, casting target and extra to the types that kind expects. Kind 0
 * forwards a movie card's item, 1 and 2 toggle and save fill display for two player views, 3
 * closes a pane once, and any other kind selects a watch-history entry. A kind paired with the
 * wrong objects throws ClassCastException at click time.
 */
package tv.fenreren.android.ui;

import android.app.Activity;
import android.view.View;

import app.playback.HistoryEntry;
import tv.fenreren.android.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public ActionClickListener(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public void onClick(View clicked) {
        if (kind == 0) {
            MovieCardView card = (MovieCardView) target;
            MediaSelectionListener listener = (MediaSelectionListener) extra;
            // A card that holds no item yet ignores the click rather than passing null to the
            // listener.
            if (card.currentItem != null) {
                listener.onMediaSelected(card.currentItem);
            }
            return;
        }
        if (kind == 1) {
            NativeSubtitleController controller = (NativeSubtitleController) target;
            Activity activity = (Activity) extra;
            // Any mode other than 4 counts as not filled. So mode 0 gives nextFill true and sets
            // mode 4, while mode 4 gives false and sets mode 0.
            boolean nextFill = controller.playerView.getResizeMode() != 4;
            controller.playerView.setResizeMode(nextFill ? 4 : 0);
            // Kind 2 uses the same preference file and key, so both players share one saved fill
            // choice.
            activity.getSharedPreferences("vod_display_v1", 0).edit().putBoolean("fill", nextFill).apply();
            controller.updateSizeLabel(nextFill);
            if (controller.subtitleSettings != null) {
                controller.subtitleSettings.accept(nextFill);
            }
            return;
        }
        if (kind == 2) {
            VodPlayerPane pane = (VodPlayerPane) target;
            MainActivity activity = (MainActivity) extra;
            pane.fillVideo = !pane.fillVideo;
            activity.getSharedPreferences("vod_display_v1", 0).edit()
                    .putBoolean("fill", pane.fillVideo).apply();
            pane.updateVideoSizeMode();
            pane.showControls();
            return;
        }
        if (kind == 3) {
            VodPlayerPane pane = (VodPlayerPane) target;
            Runnable close = (Runnable) extra;
            // The flag stops repeated clicks from queuing several closes; nothing here clears it.
            if (!pane.closeScheduled) {
                pane.closeScheduled = true;
                pane.progressTracker.flushThenRun(new DeferredPlayerAction(3, pane, close));
            }
            return;
        }
        // Every kind other than 0 to 3 ends up here.
        WatchHistoryView view = (WatchHistoryView) target;
        HistoryEntry entry = (HistoryEntry) extra;
        view.listener.onItemSelected(entry.item);
    }
}
