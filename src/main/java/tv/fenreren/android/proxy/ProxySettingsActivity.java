package tv.fenreren.android.proxy;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The proxy/network settings screen: a mode radio group (ids 3100, 3101, 3102 = modes 0, 1, 2),
 * a proxy test with its hint, the current route status and a debug list toggle.
 */
public final class ProxySettingsActivity extends Activity {
    /** Read and ignored by ClickHandler. */
    public static final int DEFAULT_MODE = 0;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public View testButton;
    public TextView statusView;
    public TextView testHintView;
    public boolean destroyed;

    /**
     * Pads the view by the system bar insets so content clears the status and navigation bars.
     * Example: a 48 px status bar gives a top padding of 48 px.
     */
    public static void applySystemBarInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    @Override
    protected void onDestroy() {
        this.destroyed = true;
        this.executor.shutdownNow();
        super.onDestroy();
    }

    /** Re-reads the mode and redraws the whole screen. */
    public final void refreshUi() {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }

    /** Redraws the route status line. */
    public final void refreshStatus() {
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }
}
