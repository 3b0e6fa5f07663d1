package tv.fenreren.android.livetv;

import android.content.Context;

import java.io.IOException;
import java.net.URISyntaxException;

/** Loads a playlist's channels through the catalogue cache (DvrService.findChannel). */
public final class PrefsStore {
    public final Context context;

    public PrefsStore(Context context) {
        this.context = context;
    }

    /** The playlist's channels: the catalogue when it holds this playlist from the last 5 minutes, else loaded into it. */
    public final Iterable<Channel> getChannels(String playlist, PlaylistCancelTracker cancel, PlaylistTask loader, String section)
            throws IOException, InterruptedException, URISyntaxException {
        // Each call makes its own CatalogCache; the freshness check and the store both go through
        // it.
        CatalogCache catalog = new CatalogCache(context);
        ChannelList2 fresh = catalog.loadCatalogIfFresh(playlist);
        // When loading throws, the exception reaches the caller and no older catalogue is returned
        // in its place.
        return fresh != null ? fresh : catalog.storeCatalog(playlist, cancel, loader, section);
    }
}
