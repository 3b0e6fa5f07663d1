/*
 * Reads Live TV settings into final fields at construction and writes some back to storage. It
 * stamps an upgrade time when the stored version is not 146, clears a saved channel whose name
 * fails TitleFilter.isPlayableTitle, and copies a legacy "country" value into "default_country".
 * The no-argument constructor gives empty defaults without touching storage.
 */
package tv.fenreren.android.livetv;

import android.content.Context;
import android.content.SharedPreferences;

/** Restores persisted Live TV selection and records the time of the last app upgrade. */
public final class LiveTvPrefs {
    public final String channelKey;
    public final String channelName;
    public final String channelGroup;
    public final String defaultCountry;
    public final long upgradeEpoch;
    public final boolean stretchVideo;

    public LiveTvPrefs() {
        channelKey = null;
        channelName = "";
        channelGroup = "";
        defaultCountry = "";
        stretchVideo = false;
        upgradeEpoch = 0L;
    }

    public LiveTvPrefs(Context context) {
        SharedPreferences freshness =
                context.getSharedPreferences("live_tv_freshness", 0);
        // On first run the default of -1 differs too, so the epoch is written then as well; commit
        // writes synchronously.
        if (freshness.getInt("version", -1) != 146) {
            freshness.edit()
                    .putInt("version", 146)
                    .putLong("upgrade_epoch", System.currentTimeMillis())
                    .commit();
        }
        // Read after the possible write, so it holds the new stamp on the run that wrote it.
        upgradeEpoch = freshness.getLong("upgrade_epoch", 0L);
        SharedPreferences preferences = context.getSharedPreferences("live_tv_browser", 0);
        String restoredName = preferences.getString("channel_name", "");
        if (TitleFilter.isPlayableTitle(restoredName)) {
            channelKey = preferences.getString("channel_key", null);
            channelName = restoredName;
            channelGroup = preferences.getString("channel_group", "");
        } else {
            channelKey = null;
            channelName = "";
            channelGroup = "";
            preferences.edit()
                    .remove("channel_key")
                    .remove("channel_name")
                    .remove("channel_group")
                    .commit();
        }
        // Falls back to the legacy "country" key when "default_country" is absent.
        defaultCountry = preferences.getString(
                "default_country",
                preferences.getString("country", ""));
        // The legacy value is copied only when non-empty and not yet stored; the old "country" key
        // is left in place.
        if (!defaultCountry.isEmpty() && !preferences.contains("default_country")) {
            preferences.edit().putString("default_country", defaultCountry).commit();
        }
        stretchVideo = context.getSharedPreferences("live_tv_player_settings", 0)
                .getBoolean("stretch_video", false);
        for (String payloadPreferenceName : new String[]{
                "live_tv_favorites_v1",
                "live_original_transport_v1",
                "live_adaptive_transport_v1",
                "live_tv_compatibility_verified",
                "live_tv_demux_verified",
                "live_tv_audio_expected_verified",
                "live_software_video_v1",
                "live_interlaced_video_v1"}) {
            // Opens each listed preference file and reads all its entries; the returned maps are
            // not kept.
            context.getSharedPreferences(payloadPreferenceName, 0).getAll();
        }
    }
}
