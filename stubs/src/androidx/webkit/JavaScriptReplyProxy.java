// Stand-in for androidx.webkit (not served): only the members the app calls.
package androidx.webkit;

/** Replies to the page's JavaScript object that posted a message. */
public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);

    public abstract void postMessage(byte[] arrayBuffer);
}
