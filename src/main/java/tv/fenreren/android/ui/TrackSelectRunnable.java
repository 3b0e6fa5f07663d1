/*
 * Applies a user's track choice to the player. Mode 0 replaces any override of track type 2 with
 * the chosen track of the group. Any other mode makes it the subtitle track: this cancels pending
 * subtitle work, stores the enabled state and language in the controller's preferences, clears the
 * cues shown and selects the track.
 */
package tv.fenreren.android.ui;

import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;

import java.util.Collections;
import java.util.Locale;

public final class TrackSelectRunnable implements Runnable {
    public final int mode;
    public final NativeSubtitleController session;
    public final Tracks.Group track;
    public final int index;

    public TrackSelectRunnable(NativeSubtitleController session, Tracks.Group track, int index, int mode) {
        this.mode = mode;
        this.session = session;
        this.track = track;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                NativeSubtitleController session = this.session;
                Tracks.Group track = this.track;
                int selectedIndex = index;
                Player exoPlayer = session.playerHolder.player.player;
                // Nothing is applied while the player is not created.
                if (exoPlayer != null) {
                    exoPlayer.setTrackSelectionParameters(
                        exoPlayer.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(2)
                            .addOverride(new TrackSelectionOverride(track.getMediaTrackGroup(), selectedIndex))
                            .build()
                    );
                }
                return;
            }
            default:
                selectSubtitle(session, track, index);
                return;
        }
    }

    private static void selectSubtitle(NativeSubtitleController controller, Tracks.Group track, int index) {
        // Invalidates the current request and cancels queued tasks, as cancelling the dialog does.
        controller.requestId++;
        controller.taskRunner.cancelAll();
        String languageTag = track.getTrackFormat(index).language;
        // With no tag or "und", the undetermined code, the controller's previous language is kept
        // and saved.
        if (languageTag != null && !languageTag.equals("und")) {
            controller.language = OpenSubtitlesClient.toSubtitleLanguageCode(Locale.forLanguageTag(languageTag));
        }
        controller.prefs.edit()
            .putBoolean("enabled", true)
            .putString("language", controller.language)
            .apply();
        controller.disabled = false;
        // Preferences are already saved at this point, even if no player exists.
        Player exoPlayer = controller.playerHolder.player.player;
        if (exoPlayer != null) {
            // Empties the cues and source name so that no text from the previous source stays on
            // screen.
            controller.cues = Collections.emptyList();
            controller.sourceName = "";
            controller.subtitleView.setCues(controller.cues);
            exoPlayer.setTrackSelectionParameters(
                exoPlayer.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(3)
                    .setTrackTypeDisabled(3, false)
                    .addOverride(new TrackSelectionOverride(track.getMediaTrackGroup(), index))
                    .build()
            );
        }
    }
}
