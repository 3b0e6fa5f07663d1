package tv.fenreren.android.livetv;

/**
 * The answer of the channel-visibility request (LiveTvApiClient.fetchChannelVisibility), produced
 * by callbacks.RequestCallback kind 8.
 */
public final class CatalogResult {
}
