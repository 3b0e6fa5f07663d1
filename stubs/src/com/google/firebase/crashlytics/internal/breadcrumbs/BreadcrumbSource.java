// Stand-in for Firebase Crashlytics BreadcrumbSource (not served): only the member the app implements.
package com.google.firebase.crashlytics.internal.breadcrumbs;

/** A source of breadcrumbs; it passes each one to the registered handler. */
public interface BreadcrumbSource {
    void registerBreadcrumbHandler(BreadcrumbHandler breadcrumbHandler);
}
