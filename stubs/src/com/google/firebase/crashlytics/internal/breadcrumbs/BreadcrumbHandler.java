// Stand-in for Firebase Crashlytics BreadcrumbHandler (not served): only the member the app calls.
package com.google.firebase.crashlytics.internal.breadcrumbs;

/** Receives one serialized breadcrumb (e.g. "$A$:{...}" for an analytics event). */
public interface BreadcrumbHandler {
    void handleBreadcrumb(String breadcrumb);
}
