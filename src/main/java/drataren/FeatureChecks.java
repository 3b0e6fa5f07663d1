package drataren;

import app.bridge.FeatureEntry;
import bridge.FeatureFlag;
import app.bridge.FeatureKey;
import app.bridge.FeatureRegistry;

import runtime.RuntimeConfig;

import j$.util.DesugarCollections;

import java.util.Collection;
import java.util.HashSet;

public abstract class FeatureChecks {

    public static final RuntimeConfig defaultConfig = new RuntimeConfig(24, false);

    /**
     * Several registry entries may share a name; the feature counts as supported if any of them is
     * supported by the framework or the WebView. A name with no entry throws rather than returning
     * false.
     */
    public static boolean isFeatureSupported(String s) {
        // Reading a registry field makes sure the registry class is initialized first.
        FeatureFlag registered = FeatureRegistry.firstFeature;
        Collection collection = DesugarCollections.unmodifiableSet(FeatureEntry.keys);
        HashSet hashSet = new HashSet();
        for (FeatureKey next : (Collection<FeatureKey>) collection) {
            if (((FeatureEntry) next).name.equals(s)) {
                hashSet.add(next);
            }
        }
        // An unknown name is treated as a programming error, not as unsupported.
        if (hashSet.isEmpty()) {
            throw new RuntimeException("Unknown feature ".concat(s));
        }
        for (FeatureKey next : (HashSet<FeatureKey>) hashSet) {
            FeatureEntry entry = (FeatureEntry) next;
            if (entry.isSupportedByFramework() || entry.isSupportedByWebView()) {
                return true;
            }
        }
        return false;
    }
}
