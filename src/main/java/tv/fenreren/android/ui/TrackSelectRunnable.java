package tv.fenreren.android.ui;

import java.util.Collections;
import java.util.Locale;

/**
 * Mode 0 applies a track override only; any other mode also enables subtitles, saves the choice
 * and clears shown cues.
 */
public final class TrackSelectRunnable implements Runnable {
    public final int mode;
    public final NativeSubtitleController session;
    public final c0.y1_2 track;
    public final int index;

    public TrackSelectRunnable(NativeSubtitleController session, c0.y1_2 track, int index, int mode) {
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
                c0.y1_2 track = this.track;
                int selectedIndex = index;
                c0.t0_2 exoPlayer = session.playerHolder.player.player;
                if (exoPlayer != null) {
                    exoPlayer.y(
                        exoPlayer.f0().a()
                            .c(2)
                            .a(new c0.u1_2(track.b, selectedIndex))
                            .b()
                    );
                }
                return;
            }
            default:
                selectSubtitle(session, track, index);
                return;
        }
    }

    private static void selectSubtitle(NativeSubtitleController controller, c0.y1_2 track, int index) {
        // Bumping the request id and cancelling tasks makes pending subtitle work for the previous
        // choice stale.
        controller.requestId++;
        controller.taskRunner.cancelAll();
        String languageTag = track.a(index).d;
        // "und" means the language is undetermined, so the stored language is kept.
        if (languageTag != null && !languageTag.equals("und")) {
            controller.language = LocaleUtils.toLanguageCode(Locale.forLanguageTag(languageTag));
        }
        controller.prefs.edit()
            .putBoolean("enabled", true)
            .putString("language", controller.language)
            .apply();
        controller.disabled = false;
        c0.t0_2 exoPlayer = controller.playerHolder.player.player;
        if (exoPlayer != null) {
            // Old cues are cleared before switching so no text from the previous track stays on
            // screen.
            controller.cues = Collections.emptyList();
            controller.languageName = "";
            controller.subtitleView.setCues(controller.cues);
            exoPlayer.y(
                exoPlayer.f0().a()
                    .c(3)
                    .p(3, false)
                    .a(new c0.u1_2(track.b, index))
                    .b()
            );
        }
    }
}
