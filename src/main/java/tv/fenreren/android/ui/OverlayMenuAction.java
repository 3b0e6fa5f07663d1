/*
 * Runnable whose mode picks one subtitle menu action on the controller. It can open manual search,
 * the language menu or the timing menu, nudge or reset the timing offset, clear player track
 * overrides, or turn subtitles off. Timing changes move in 500 ms steps, clamped to ±60 s, and
 * then reopen the timing menu to show the new value.
 */
package tv.fenreren.android.ui;

import java.util.Collections;
import java.util.List;

import androidx.media3.common.Player;

public final class OverlayMenuAction implements Runnable {
    public final int mode;

    public final NativeSubtitleController owner;

    public OverlayMenuAction(NativeSubtitleController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.startManualSearch();
                return;
            case 1:
                owner.showLanguageMenu();
                return;
            case 2:
                owner.showTimingMenu();
                return;
            case 3:
                // Example: at -59800 ms one step down gives -60300, which is clamped to -60000.
                owner.timingOffsetMs = Math.max(-60000L, owner.timingOffsetMs - 500);
                owner.showTimingMenu();
                return;
            case 4:
                owner.timingOffsetMs = Math.min(60000L, owner.timingOffsetMs + 500);
                owner.showTimingMenu();
                return;
            case 5:
                owner.timingOffsetMs = 0L;
                owner.showTimingMenu();
                return;
            case 6: {
                Player player = owner.playerHolder.player.player;
                // Rebuilds the track selection parameters without any overrides of media3 track
                // type 2. Nothing happens when no player is attached.
                if (player != null) player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(2).build());
                return;
            }
            default: {
                // Every mode from 7 upward turns subtitles off. The preference is saved and
                // requestId is bumped, so running SetSourceTask jobs holding the old id stop.
                // Pending tasks are cancelled, cues and labels are cleared, and text tracks (type
                // 3) are disabled in the player.
                owner.prefs.edit().putBoolean("enabled", false).apply();
                owner.disabled = true;
                owner.requestId++;
                owner.taskRunner.cancelAll();
                List<SubtitleCue> empty = Collections.emptyList();
                owner.cues = empty;
                owner.sourceName = "";
                owner.timingNote = "";
                owner.subtitleView.setCues(Collections.emptyList());
                Player player = owner.playerHolder.player.player;
                if (player != null) player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(3).setTrackTypeDisabled(3, true).build());
                return;
            }
        }
    }
}
