// Stand-in for Firebase Crashlytics FileStore (not served): only the members the app calls.
package com.google.firebase.crashlytics.internal.persistence;

import java.io.File;

/** Crashlytics files under one root: one directory per session. */
public class FileStore {
    public final File rootDir;

    public FileStore(File rootDir) {
        this.rootDir = rootDir;
    }

    /** The file of that name in the session's directory (the directory is created). */
    public File getSessionFile(String sessionId, String fileName) {
        File dir = new File(new File(rootDir, "sessions"), sessionId);
        dir.mkdirs();
        return new File(dir, fileName);
    }
}
