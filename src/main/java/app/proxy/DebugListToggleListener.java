/*
 * Saves a toggle's checked state as the debug_list boolean in the playback_proxy_settings
 * preferences each time it changes.
 */
package app.proxy;

import tv.fenreren.android.proxy.ProxySettingsActivity;

public final class DebugListToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final ProxySettingsActivity activity;

    public DebugListToggleListener(ProxySettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
        // Uses the application context and mode 0 (private). apply updates the in-memory
        // preferences at once and writes to disk in the background.
        this.activity.getApplicationContext()
                .getSharedPreferences("playback_proxy_settings", 0)
                .edit().putBoolean("debug_list", isChecked).apply();
    }
}
