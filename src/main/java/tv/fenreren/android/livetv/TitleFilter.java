/*
 * Returns false for a null or empty title, one containing NO EVENT STREAMING, or one framed by
 * decorative runs. Each title is checked after NFKC normalization, collapsing whitespace, trimming
 * and upper-casing.
 */
package tv.fenreren.android.livetv;

import android.util.LruCache;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class TitleFilter {
    /**
     * Matches text that starts and ends with three or more of #, *, =, space, _, - or ~, for
     * example "=== OFF ===".
     */
    public static final Pattern DECORATION_PATTERN = Pattern.compile("^[#*= _\\-~]{3,}.+[#*= _\\-~]{3,}$");
    public static final LruCache<String, Boolean> normalizedCache = new LruCache<>(512);
    public static final Pattern WHITESPACE = Pattern.compile("[\\p{Z}\\s]+");

    public static boolean isPlayableTitle(String raw) {
        if (raw == null)
            return false;
        Boolean cached = normalizedCache.get(raw);
        if (cached != null)
            return cached;
        String normalized = Normalizer
                .normalize(raw, Normalizer.Form.NFKC);
        normalized = WHITESPACE.matcher(normalized).replaceAll(" ");
        normalized = normalized.trim().toUpperCase(Locale.ROOT);
        boolean playable = !normalized.isEmpty() && !normalized.contains("NO EVENT STREAMING") && !DECORATION_PATTERN.matcher(normalized).matches();
        // Only raw titles of up to 512 characters are cached in the 512-entry LRU.
        if (raw.length() <= 512)
            normalizedCache.put(raw, playable);
        return playable;
    }
}
