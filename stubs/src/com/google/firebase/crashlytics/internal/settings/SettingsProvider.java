// Stand-in for Firebase Crashlytics SettingsProvider (not served): only the members the app's
// crash path (crash.CrashTask) uses.
package com.google.firebase.crashlytics.internal.settings;

import com.google.android.gms.tasks.Task;

/** Gives the current settings, now or as a task. */
public interface SettingsProvider {
    Settings getSettingsSync();

    Task<Settings> getSettingsAsync();
}
