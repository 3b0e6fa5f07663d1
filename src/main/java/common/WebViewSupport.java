package common;

/**
 * Whether WebView start-up through androidx.webkit is in use; read before the warm-up starts.
 */
public final class WebViewSupport {
    public static volatile boolean enabled;

    private WebViewSupport() {
    }
}
