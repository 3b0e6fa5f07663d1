/*
 * Background work selected by mode, each result handed back to the main thread by posting. Mode 0
 * loads the brand mark's drawable state and posts it, or null on failure, as DispatchRunnable mode
 * 0. Mode 1 warms up WebView start-up: it prepares a proxy class for the boundary interface, then
 * runs a WarmupTask through a Callback executor, and posts TaskRunner(19) if building or
 * submitting fails. Any other mode loads two asset fonts into ThemeUtils, falling back to system
 * typefaces, then posts TaskRunner(21).
 */
package tv.fenreren.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Proxy;

import org.chromium.support_lib_boundary.WebViewStartUpResultBoundaryInterface;

import drataren.TaskRunner;
import common.WebViewSupport;
import executor.Callback;
import androidx.webkit.WebViewStartUpConfig;
import eventstore.TransportBridge;
import startup.WarmupTask;
import tv.fenreren.android.R;

public final class StartupTask implements Runnable {
    public final int mode;
    public final Context context;

    public StartupTask(Context context, int i) {
        this.mode = i;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                {
                    Context context = this.context;
                    // Starting from null means a failed load is still posted, so BrandArtwork's
                    // loading flag gets cleared.
                    Drawable.ConstantState state = null;
                    try {
                        // A constant state lets each view make its own drawable from the one
                        // loaded resource.
                        state = context.getResources().getDrawable(R.drawable.fenreren_mark, context.getTheme()).getConstantState();
                    } catch (RuntimeException | LinkageError e) {
                        // artwork stays unavailable
                    }
                    new Handler(Looper.getMainLooper()).post(new DispatchRunnable(0, state));
                    return;
                }
            case 1:
                {
                    Context context = this.context;
                    try {
                        // Generates the proxy class for the interface ahead of use; any failure
                        // here is ignored and the warm-up goes on.
                        Proxy.getProxyClass(WebViewStartUpResultBoundaryInterface.class.getClassLoader(),
                                WebViewStartUpResultBoundaryInterface.class);
                    } catch (Exception | LinkageError e) {
                        // preloading the boundary interface is best effort
                    }
                    Callback executor = new Callback(4);
                    try {
                        // The config is built with the same executor that then runs the
                        // WarmupTask.
                        WebViewStartUpConfig config = new WebViewStartUpConfig.Builder(executor).build();
                        TransportBridge bridge = new TransportBridge(6);
                        boolean enabled = WebViewSupport.enabled;
                        executor.execute(new WarmupTask(config, bridge, context, 3));
                    } catch (RuntimeException | LinkageError e) {
                        WebViewWarmup.mainHandler.post(new TaskRunner(19));
                    }
                    return;
                }
            default:
                {
                    Context context = this.context;
                    // System typefaces are the fallbacks. If only the bold font fails, the regular
                    // custom font is kept with the default bold one.
                    Typeface typeface = Typeface.DEFAULT;
                    Typeface boldTypeface = Typeface.DEFAULT_BOLD;
                    try {
                        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/dm_sans.ttf");
                        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/manrope_bold.ttf");
                    } catch (RuntimeException | LinkageError e) {
                        Log.w("LumenFonts", "Custom font unavailable; using system font");
                    }
                    ThemeUtils.regularTypeface = typeface;
                    ThemeUtils.boldTypeface = boldTypeface;
                    // The flag is set even when fallbacks are in use, so it means the attempt
                    // finished, not that the custom fonts loaded.
                    ThemeUtils.sFontsLoaded = true;
                    new Handler(Looper.getMainLooper()).post(new TaskRunner(21));
                    return;
                }
        }
    }
}
