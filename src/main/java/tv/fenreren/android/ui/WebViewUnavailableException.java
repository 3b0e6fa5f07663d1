package tv.fenreren.android.ui;

/**
 * Signals that Android System WebView is unavailable.
 */
public final class WebViewUnavailableException extends RuntimeException {
    /**
     * Wraps the underlying cause thrown when WebView cannot be loaded.
     */
    public WebViewUnavailableException(Throwable cause) {
        super("Android System WebView unavailable", cause);
    }
}
