/*
 * Pages MainActivity can show; DetailsRefreshTask proceeds only on DETAILS.
 */
package app.control;

public enum Screen {
    HOME,
    LIVE_TV,
    LIBRARY,
    MOVIES,
    TV_SHOWS,
    FAVORITES,
    REQUESTS,
    FAQ,
    SEARCH,
    MY_DOWNLOADS,
    DETAILS,
    PLAYER
}
