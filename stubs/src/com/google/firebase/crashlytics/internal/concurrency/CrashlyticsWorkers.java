// Stand-in for Firebase Crashlytics internals (not served): only the members the app calls.
package com.google.firebase.crashlytics.internal.concurrency;

/** The common, disk-write and data-collect workers. */
public final class CrashlyticsWorkers {
    public final CrashlyticsWorker common = new CrashlyticsWorker("common");
    public final CrashlyticsWorker diskWrite = new CrashlyticsWorker("disk-write");
    public final CrashlyticsWorker dataCollect = new CrashlyticsWorker("data-collect");
}
