package tv.fenreren.android.livetv;

import android.content.Context;

/** Loads a playlist's channels through the catalogue cache (DvrService.findChannel). */
public final class PrefsStore {
    public final Context context;

    public PrefsStore(Context context) {
        this.context = context;
    }

    public final Iterable<Channel> getChannels(String playlist, CatalogCache cache, PlaylistTask loader, String section) {
        throw new UnsupportedOperationException(LiveTvActivity.NOT_YET);
    }
}
