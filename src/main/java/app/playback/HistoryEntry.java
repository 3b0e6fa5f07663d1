/*
 * Immutable record of one saved playback position for an item, season and episode, together with
 * the time it was written.
 */
package app.playback;

import media.MediaItem;

public final class HistoryEntry {
    public final MediaItem item;
    public final int season;
    public final int episode;
    public final long position;
    public final long duration;
    public final boolean completed;
    public final long updatedTime;

    public HistoryEntry(MediaItem item, int season, int episode, long position, long duration, boolean completed, long updatedTime) {
        this.item = item;
        this.season = season;
        this.episode = episode;
        this.position = position;
        this.duration = duration;
        this.completed = completed;
        this.updatedTime = updatedTime;
    }

    /**
     * True only when unfinished, at least one second in and before the end: position 1,000 with
     * duration 60,000 qualifies, while 999 or 60,000 does not.
     */
    public boolean isResumable() { return !completed && position >= 1_000L && duration > position; }
}
