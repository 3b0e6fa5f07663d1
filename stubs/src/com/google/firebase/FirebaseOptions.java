// Stand-in for Firebase FirebaseOptions (not served): only the members the app calls.
package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;

/**
 * The Firebase project settings read from the app's string resources ("google_app_id",
 * "google_api_key", "project_id"). fromResource returns null when "google_app_id" is missing or
 * empty, as with an app built without a Firebase configuration.
 */
public final class FirebaseOptions {
    private final String applicationId;
    private final String apiKey;
    private final String projectId;

    private FirebaseOptions(String applicationId, String apiKey, String projectId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.projectId = projectId;
    }

    public static FirebaseOptions fromResource(Context context) {
        String applicationId = readString(context, "google_app_id");
        if (applicationId == null || applicationId.isEmpty()) {
            return null;
        }
        return new FirebaseOptions(applicationId, readString(context, "google_api_key"),
                readString(context, "project_id"));
    }

    private static String readString(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : resources.getString(id);
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getProjectId() {
        return projectId;
    }
}
