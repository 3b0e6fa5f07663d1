/*
 * Handles taps on the sports screen: type 0 makes the captured sport the active filter, and any
 * other type toggles it in the saved favorites. Both reset lastRenderKey to an empty string and
 * refresh the sport chips.
 */
package app.callbacks;

import android.content.SharedPreferences;
import android.view.View;

import java.util.HashSet;

import tv.fenreren.android.sports.SportsActivity;
import app.control.PlayerUtils;

public final class SportsClickListener implements View.OnClickListener {

    public final String sport;
    public final int type;
    public final SportsActivity activity;

    public SportsClickListener(SportsActivity activity, String sport, int type) {
        this.type = type;
        this.activity = activity;
        this.sport = sport;
    }

    @Override
    public void onClick(View v) {
        int type = this.type;
        SportsActivity activity = this.activity;
        switch (type) {
            case 0:
                activity.selectedSport = this.sport;
                activity.lastRenderKey = "";
                // Choosing a specific sport clears a non-empty search, while choosing "all" keeps
                // it; sport must not be null, since equals is called on it.
                if (!activity.selectedSport.equals("all") && !activity.query.isEmpty()) {
                    activity.searchField.setText("");
                }
                activity.refreshSportChips();
                activity.applyFilters();
                break;
            default:
                // Toggles the sport in the stored favorites.
                FavoriteSportsStore favorites = activity.favorites;
                HashSet<String> favoriteSet = (HashSet<String>) favorites.sports;
                String sport = this.sport;
                // A sport that fails PlayerUtils.isValidChannelId is not toggled, but the chips
                // are still refreshed below.
                if (PlayerUtils.isValidChannelId(sport)) {
                    // remove returns false when the sport was absent, so it is added instead; each
                    // tap flips membership exactly once.
                    boolean wasRemoved = favoriteSet.remove(sport);
                    if (!wasRemoved) {
                        favoriteSet.add(sport);
                    }
                    SharedPreferences prefs = (SharedPreferences) favorites.preferences;
                    // Saves a copy of the set under favorite_sports, so later changes to
                    // favoriteSet do not alter the set given to the editor; apply writes to disk
                    // in the background.
                    prefs.edit().putStringSet("favorite_sports", new HashSet<>(favoriteSet)).apply();
                    favoriteSet.contains(sport);
                }
                activity.lastRenderKey = "";
                activity.refreshSportChips();
                break;
        }
    }
}
