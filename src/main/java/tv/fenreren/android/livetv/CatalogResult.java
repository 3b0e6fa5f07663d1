package tv.fenreren.android.livetv;

import java.util.HashSet;

/**
 * The answer of the channel-visibility request (LiveTvApiClient.fetchChannelVisibility), produced
 * by callbacks.RequestCallback kind 8: unchanged (304 for the saved ETag), or the channel keys and
 * category names the API hides, e.g. {"xtream:104"} and {"US | Sports"}.
 */
public final class CatalogResult {
    /**
     * When false, refreshChannelVisibility returns before it reads either hidden set, so they need
     * not hold anything.
     */
    public final boolean changed;
    public final HashSet<String> hiddenChannels;
    public final HashSet<String> hiddenCategories;

    public CatalogResult(boolean changed, HashSet<String> hiddenChannels, HashSet<String> hiddenCategories) {
        this.changed = changed;
        this.hiddenChannels = hiddenChannels;
        this.hiddenCategories = hiddenCategories;
    }
}
