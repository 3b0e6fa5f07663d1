/*
 * Holds the app's colour palette and helpers that build themed views in dp and sp units. Text
 * views get their typeface through applyFontWeight, which starts one background font load on first
 * use and falls back to the system typefaces until the fonts are set. Views styled before loading
 * ends are recorded with their weight in a weak map, which the loader reaches under a second name.
 * Weak keys let discarded views be collected.
 */
package tv.fenreren.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ThemeUtils {

    public static final int BACKGROUND = Color.rgb(16, 19, 15);
    public static final int SURFACE_LOW = Color.rgb(21, 26, 18);
    public static final int SURFACE = Color.rgb(26, 30, 24);
    public static final int SURFACE_HIGH = Color.rgb(37, 46, 29);
    public static final int TEXT_PRIMARY = Color.rgb(242, 243, 237);
    public static final int TEXT_SECONDARY = Color.rgb(163, 170, 156);
    public static final int TEXT_MUTED = Color.rgb(126, 137, 117);
    public static final int ACCENT = Color.rgb(203, 255, 100);
    public static final int ACCENT_BRIGHT = Color.rgb(221, 255, 158);
    public static final int ACCENT_DARK = Color.rgb(67, 100, 28);
    /** Names the callers use for the palette above (colorAccent == ACCENT). */
    public static final int colorBackground = BACKGROUND;
    public static final int colorSurface = SURFACE;
    public static final int colorSurfaceHigh = SURFACE_HIGH;
    public static final int colorTextPrimary = TEXT_PRIMARY;
    public static final int colorTextSecondary = TEXT_SECONDARY;
    public static final int colorTextMuted = TEXT_MUTED;
    public static final int colorAccent = ACCENT;
    public static final int colorAccentLight = ACCENT_BRIGHT;
    public static final int colorAccentDark = ACCENT_DARK;

    /**
     * Null until set; volatile so that a value set on another thread is seen by readers.
     */
    public static volatile Typeface regularTypeface;
    public static volatile Typeface boldTypeface;
    public static volatile boolean sFontsLoaded;
    /**
     * Makes sure only the first preloadFonts call starts a loader thread.
     */
    public static final AtomicBoolean sFontLoadStarted = new AtomicBoolean();
    /**
     * Not thread-safe by itself, so every access in applyFontWeight holds its lock.
     */
    public static final WeakHashMap<TextView, Boolean> sBoldStateByView = new WeakHashMap<>();
    /** The same map under the name the font loader's callback uses. */
    public static final WeakHashMap<TextView, Boolean> boldStateByView = sBoldStateByView;

    static {
        Color.rgb(54, 201, 144);
    }

    /**
     * Rounds to the nearest pixel; e.g. 20 dp at density 2.625 is 52.5, rounded to 53.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.getResources().getDisplayMetrics()
        ));
    }

    public static void setPaddingDp(float horizontalDp, float verticalDp, View view) {
        int horizontal = dpToPx(view.getContext(), horizontalDp);
        int vertical = dpToPx(view.getContext(), verticalDp);
        view.setPadding(horizontal, vertical, horizontal, vertical);
    }

    public static GradientDrawable createRoundedDrawable(int color, float radiusDp, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius is rounded to whole pixels by dpToPx.
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        return drawable;
    }

    public static GradientDrawable createOutlinedDrawable(
        int fillColor,
        int strokeColor,
        float radiusDp,
        float strokeWidthDp,
        Context context
    ) {
        GradientDrawable drawable = createRoundedDrawable(fillColor, radiusDp, context);
        drawable.setStroke(dpToPx(context, strokeWidthDp), strokeColor);
        return drawable;
    }

    public static TextView createTextView(Context context, String text, float sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setFontFeatureSettings("kern");
        // Every view made here goes through applyFontWeight, so it gets the custom regular face or
        // is recorded until the faces are available.
        applyFontWeight(view, false);
        return view;
    }

    public static TextView createBoldLabel(Context context, String text, float sizeSp) {
        TextView textView = createTextView(context, text, sizeSp, TEXT_PRIMARY);
        // Applies bold after createTextView, which replaces the regular entry recorded for this
        // view.
        applyFontWeight(textView, true);
        textView.setTag("ph-no-mask");
        return textView;
    }

    public static void preloadFonts(Context context) {
        // compareAndSet lets exactly one caller start the loader, even when threads race; all
        // later calls return at once.
        if (!sFontLoadStarted.compareAndSet(false, true)) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        // Hands the thread the application context rather than the caller's context, and uses the
        // given context when getApplicationContext returns null.
        Context appContext = applicationContext != null ? applicationContext : context;
        Thread loader = new Thread(new StartupTask(appContext, 2), "FenreRen fonts");
        // A daemon thread does not keep the process's VM from exiting.
        loader.setDaemon(true);
        loader.start();
    }

    // Uses the system typeface until the custom fonts are available; views are remembered until then.
    public static void applyFontWeight(TextView textView, boolean bold) {
        preloadFonts(textView.getContext());
        synchronized (sBoldStateByView) {
            // A view is recorded only while sFontsLoaded is false.
            if (!sFontsLoaded) {
                sBoldStateByView.put(textView, bold);
            }
            // Each weight falls back separately to its matching system default while its face is
            // null.
            Typeface typeface = bold ? boldTypeface : regularTypeface;
            if (typeface == null) {
                typeface = bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            }
            textView.setTypeface(typeface);
        }
    }
}
