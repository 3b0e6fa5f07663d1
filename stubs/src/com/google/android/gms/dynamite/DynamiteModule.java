// Stand-in for Play services DynamiteModule (not served): only the members the app calls.
package com.google.android.gms.dynamite;

import android.content.Context;

/** Chooses between a module's local and remote (downloaded) versions. */
public final class DynamiteModule {
    private DynamiteModule() {
    }

    public interface VersionPolicy {
        /** The versions a policy chooses from. */
        interface IVersions {
            int getLocalVersion(Context context, String moduleId);

            int getRemoteVersion(Context context, String moduleId, boolean forceStaging) throws LoadingException;
        }

        /** localVersion, remoteVersion and selection: -1 local, 1 remote, 0 none. */
        class SelectionResult {
            public int localVersion = 0;
            public int remoteVersion = 0;
            public int selection = 0;
        }

        SelectionResult selectModule(Context context, String moduleId, IVersions versions) throws LoadingException;
    }

    public static class LoadingException extends Exception {
        public LoadingException(String message) {
            super(message);
        }
    }
}
