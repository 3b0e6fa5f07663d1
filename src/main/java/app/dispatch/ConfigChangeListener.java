/*
 * Listens for configuration changes for an AnnouncementManager. On each change it posts a kind-1
 * TaskRunnable to the manager's handler instead of working inline. Low-memory callbacks are
 * ignored.
 */
package app.dispatch;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

public final class ConfigChangeListener implements ComponentCallbacks {

    public final AnnouncementManager owner;

    public ConfigChangeListener(AnnouncementManager owner) {
        this.owner = owner;
    }

    @Override // android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration newConfig) {
        AnnouncementManager outer = this.owner;
        outer.mainHandler.post(new TaskRunnable(1, this));
    }

    @Override // android.content.ComponentCallbacks
    public void onLowMemory() {
    }
}
