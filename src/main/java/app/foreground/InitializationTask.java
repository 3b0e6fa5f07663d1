package app.foreground;

import java.util.List;

import tv.fenreren.android.ui.DownloadItem;
import tv.fenreren.android.ui.NativeSubtitleController;

/**
 * Saves applied subtitle cues to the controller's resume cache off the main thread, labelled with
 * the result's name, e.g. tt0111161 S0E0 "en" -> the cached file for that title and language.
 */
public final class InitializationTask implements Runnable {
    public final NativeSubtitleController controller;
    public final String imdbId;
    public final int season;
    public final int episode;
    public final String language;
    public final DownloadItem item;
    public final List cues;

    public InitializationTask(NativeSubtitleController controller, String imdbId, int season, int episode, String language, DownloadItem item, List cues) {
        this.controller = controller;
        this.imdbId = imdbId;
        this.season = season;
        this.episode = episode;
        this.language = language;
        this.item = item;
        this.cues = cues;
    }

    @Override
    public void run() {
        // This runs on a background thread with the cue list exactly as handed in, so the caller
        // must not change that list meanwhile. item must not be null, because its name labels the
        // entry.
        controller.store.saveSubtitles(imdbId, season, episode, language, item.name, cues);
    }
}
