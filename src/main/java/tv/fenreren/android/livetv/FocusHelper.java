package tv.fenreren.android.livetv;

import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The live-TV and DVR focus style for buttons and rows: a focused view grows to 106 % and is fully
 * opaque; an unfocused one returns to 100 % at 85 % opacity.
 */
public final class FocusHelper {
    public static final float FOCUSED_SCALE = 1.06f;

    private FocusHelper() {
    }

    public static void applyFocus(View view, boolean focused) {
        float scale = focused ? FOCUSED_SCALE : 1.0f;
        // Only the scale is animated, over 120 ms. The opacity changes at once.
        view.animate().scaleX(scale).scaleY(scale).setDuration(120L).start();
        view.setAlpha(focused ? 1.0f : 0.85f);
    }

    /** The name the VOD card listeners call: the same style as applyFocus. */
    public static void applyFocusEffect(View view, boolean focused) {
        applyFocus(view, focused);
    }

    /** The name the hover listener calls: hovering styles a card as if it were focused. */
    public static void setHighlighted(View view, boolean highlighted) {
        applyFocus(view, highlighted);
    }

    /** ISO 8601 in UTC with milliseconds, e.g. 0 gives "1970-01-01T00:00:00.000Z". */
    public static String formatDate(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and a
        // shared one would need a lock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The literal 'Z' in the pattern is only true because the zone is forced to UTC here.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** True once the view has been through a layout since it was last attached. */
    public static boolean hasLayout(View view) {
        return view.isLaidOut();
    }
}
