package telemetry;

import android.content.res.Resources;
import android.view.View;

/**
 * A short, stable name for a view in navigation events: its resource entry name (e.g.
 * "search_button"), else its String tag (e.g. "event:42"), else its class name (e.g. "TextView");
 * "none" for null.
 */
public final class ViewTargets {
    private ViewTargets() {}

    public static String describeTarget(View view) {
        if (view == null) return "none";
        int id = view.getId();
        if (id != View.NO_ID) {
            try {
                // An id without a resource entry throws, and the name then falls back to the tag.
                return view.getResources().getResourceEntryName(id);
            } catch (Resources.NotFoundException | NullPointerException ignored) {
            }
        }
        Object tag = view.getTag();
        // An empty tag is skipped in favour of the class name.
        if (tag instanceof String && !((String) tag).isEmpty()) {
            String text = (String) tag;
            // Tags longer than 64 characters are cut to their first 64.
            return text.length() <= 64 ? text : text.substring(0, 64);
        }
        return view.getClass().getSimpleName();
    }
}
