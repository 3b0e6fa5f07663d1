// Stand-in for androidx.webkit (not served): only the members the app calls.
package androidx.webkit.internal;

/** A feature known by its public name, e.g. "PROXY_OVERRIDE", that may or may not be supported. */
public interface ConditionallySupportedFeature {
    String getPublicFeatureName();

    boolean isSupported();
}
