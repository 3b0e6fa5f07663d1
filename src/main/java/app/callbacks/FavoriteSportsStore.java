package app.callbacks;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The favourite sports, kept as the string set "favorite_sports" in the app settings, e.g.
 * {"soccer","nba"}. favoriteIds and sports are the same set; callers change it and store a copy.
 */
public final class FavoriteSportsStore {
    public final SharedPreferences preferences;
    public final HashSet<String> favoriteIds;
    public final HashSet<String> sports;

    public FavoriteSportsStore(Context context) {
        this.preferences = context.getSharedPreferences("fenreren_settings", Context.MODE_PRIVATE);
        Set<String> stored = preferences.getStringSet("favorite_sports", null);
        // A copy, since the set getStringSet returns must not be modified. A missing key gives an
        // empty set.
        this.favoriteIds = stored == null ? new HashSet<>() : new HashSet<>(stored);
        // One instance under two names, so a change made through either shows in both.
        this.sports = this.favoriteIds;
    }
}
