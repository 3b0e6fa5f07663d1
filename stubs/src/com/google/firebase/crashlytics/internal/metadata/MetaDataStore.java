// Stand-in for Firebase Crashlytics internals (not served): only the members the app calls.
package com.google.firebase.crashlytics.internal.metadata;

import android.util.Log;

import com.google.firebase.crashlytics.internal.persistence.FileStore;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Per-session user id, custom keys and internal keys, kept in memory. */
public class MetaDataStore {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    /** Where per-session files (such as "rollouts-state") live. */
    public final FileStore fileStore;

    public MetaDataStore() {
        this(new FileStore(new File(System.getProperty("java.io.tmpdir"), ".crashlytics")));
    }

    public MetaDataStore(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    /** Rollout assignments as {"rolloutsState": [...]}; Map entries become objects, others strings. */
    public static String rolloutsStateToJson(List rollouts) {
        JSONArray array = new JSONArray();
        for (Object rollout : rollouts) {
            array.put(rollout instanceof Map ? new JSONObject((Map) rollout) : String.valueOf(rollout));
        }
        JSONObject root = new JSONObject();
        try {
            root.put("rolloutsState", array);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return root.toString();
    }

    public static void safeDeleteRolloutsStateFile(File file, String reason) {
        if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
            Log.v("FirebaseCrashlytics", reason);
        }
        safeDeleteRolloutsStateFile(file);
    }

    public static void safeDeleteRolloutsStateFile(File file) {
        if (file.exists() && file.delete()) {
            Log.i("FirebaseCrashlytics", "Deleted rollouts state file " + file.getName());
        }
    }
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, Map<String, String>> keys = new HashMap<>();
    private final Map<String, Map<String, String>> internalKeys = new HashMap<>();

    public synchronized void writeUserData(String sessionId, String userId) {
        userIds.put(sessionId, userId);
    }

    public synchronized String readUserId(String sessionId) {
        return userIds.get(sessionId);
    }

    public synchronized void writeKeyData(String sessionId, Map<String, String> values, boolean isInternal) {
        (isInternal ? internalKeys : keys).put(sessionId, new HashMap<>(values));
    }

    public synchronized Map<String, String> readKeyData(String sessionId, boolean isInternal) {
        Map<String, String> values = (isInternal ? internalKeys : keys).get(sessionId);
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }
}
