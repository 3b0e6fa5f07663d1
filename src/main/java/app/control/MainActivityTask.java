/*
 * Deferred call into MainActivity with a captured timestamp and item. kind 0 loads the selected
 * details, kind 1 requests episodes, and any other value applies a media update.
 */
package app.control;

import media.MediaItem;
import tv.fenreren.android.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final long timestamp;
    public final MediaItem item;

    /**
     * This constructor always uses kind 2, which selects the applyMediaUpdate path.
     */
    public MainActivityTask(long timestamp, MediaItem item, MainActivity activity) {
        this.kind = 2;
        this.activity = activity;
        this.item = item;
        this.timestamp = timestamp;
    }

    public MainActivityTask(MainActivity activity, long timestamp, MediaItem item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.forwardLoadSelectedDetails(timestamp, item, activity);
                break;
            case 1:
                MainActivity.requestEpisodes(timestamp, item, activity);
                break;
            default:
                MediaItem item = this.item;
                MainActivity.applyMediaUpdate(timestamp, item, activity);
                break;
        }
    }
}
