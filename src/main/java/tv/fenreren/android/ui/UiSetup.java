package tv.fenreren.android.ui;

import tv.fenreren.android.FenreRenApplication;

/**
 * The process-wide UI set-up run once at start (app.control.StartupTask kind 1), before the first
 * activity is created.
 */
public final class UiSetup {
    /**
     * Holds static set-up only and is never instantiated.
     */
    private UiSetup() {}

    /**
     * Starts the once-per-process loads the first screen needs, each on its own background
     * thread: the fonts (ThemeUtils), the brand mark (BrandArtwork) and the WebView warm-up, so
     * e.g. the home screen's labels get the custom typeface without waiting on disk.
     */
    public static void install(FenreRenApplication application) {
        ThemeUtils.preloadFonts(application);
        BrandArtwork.loadArtwork(application);
        WebViewWarmup.startWarmup(application);
    }
}
