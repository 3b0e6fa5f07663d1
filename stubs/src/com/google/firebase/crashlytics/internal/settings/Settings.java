// Stand-in for Firebase Crashlytics Settings (not served): the app only casts to it and checks for null.
package com.google.firebase.crashlytics.internal.settings;

/** The fetched Crashlytics settings: when they expire and whether reports are collected. */
public class Settings {
    public final long expiresAtMillis;
    public final boolean collectReports;

    public Settings(long expiresAtMillis, boolean collectReports) {
        this.expiresAtMillis = expiresAtMillis;
        this.collectReports = collectReports;
    }

    public boolean isExpired(long currentTimeMillis) {
        return expiresAtMillis < currentTimeMillis;
    }
}
