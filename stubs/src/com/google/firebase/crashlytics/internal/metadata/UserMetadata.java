// Stand-in for Firebase Crashlytics internals (not served): only the members the app calls.
package com.google.firebase.crashlytics.internal.metadata;

import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers;

import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;

/**
 * The user id and custom keys of the current session (64 keys of up to 1024 characters).
 * Changes are marked and written to the MetaDataStore on the disk-write worker.
 */
public class UserMetadata {
    public static final int MAX_ATTRIBUTES = 64;
    public static final int MAX_ATTRIBUTE_SIZE = 1024;

    public final String sessionIdentifier;
    public final MetaDataStore metaDataStore;
    public final CrashlyticsWorkers crashlyticsWorkers;
    public final SerializeableKeysMap customKeys = new SerializeableKeysMap(false);
    public final SerializeableKeysMap internalKeys = new SerializeableKeysMap(true);
    public final AtomicMarkableReference<String> userId = new AtomicMarkableReference<>(null, false);

    public UserMetadata(String sessionIdentifier, MetaDataStore metaDataStore, CrashlyticsWorkers crashlyticsWorkers) {
        this.sessionIdentifier = sessionIdentifier;
        this.metaDataStore = metaDataStore;
        this.crashlyticsWorkers = crashlyticsWorkers;
    }

    public Map<String, String> getCustomKeys() {
        return customKeys.getKeys();
    }

    public boolean setCustomKey(String key, String value) {
        return customKeys.setKey(key, value);
    }

    public void setUserId(String id) {
        String sanitized = KeysMap.sanitizeString(id, MAX_ATTRIBUTE_SIZE);
        synchronized (userId) {
            if (java.util.Objects.equals(sanitized, userId.getReference())) {
                return;
            }
            userId.set(sanitized, true);
        }
        crashlyticsWorkers.diskWrite.submit(this::serializeUserDataIfNeeded);
    }

    public String getUserId() {
        return userId.getReference();
    }

    /** Writes the user id once after it changed. */
    public void serializeUserDataIfNeeded() {
        String id;
        synchronized (userId) {
            if (!userId.isMarked()) {
                return;
            }
            id = userId.getReference();
            userId.set(id, false);
        }
        if (id != null) {
            metaDataStore.writeUserData(sessionIdentifier, id);
        }
    }

    /** A KeysMap whose changes are written to the MetaDataStore. */
    public class SerializeableKeysMap {
        public final KeysMap keys = new KeysMap(MAX_ATTRIBUTES, MAX_ATTRIBUTE_SIZE);
        private final boolean isInternal;

        public SerializeableKeysMap(boolean isInternal) {
            this.isInternal = isInternal;
        }

        public Map<String, String> getKeys() {
            return keys.getKeys();
        }

        /** Replaces the keys with the given map's (as far as the limits allow) and writes them once. */
        public void setKeys(Map<String, String> values) {
            synchronized (this) {
                keys.setKeys(values);
            }
            Map<String, String> snapshot = keys.getKeys();
            crashlyticsWorkers.diskWrite.submit(
                    () -> metaDataStore.writeKeyData(sessionIdentifier, snapshot, isInternal));
        }

        public boolean setKey(String key, String value) {
            boolean changed = keys.setKey(key, value);
            if (changed) {
                Map<String, String> snapshot = keys.getKeys();
                crashlyticsWorkers.diskWrite.submit(
                        () -> metaDataStore.writeKeyData(sessionIdentifier, snapshot, isInternal));
            }
            return changed;
        }
    }
}
