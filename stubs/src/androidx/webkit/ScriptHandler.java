// Stand-in for androidx.webkit (not served): only the members the app calls.
package androidx.webkit;

/** A document-start script added to a WebView; remove() takes it off for later page loads. */
public interface ScriptHandler {
    void remove();
}
