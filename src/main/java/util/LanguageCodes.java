package util;

import androidx.media3.common.util.Util;
import java.util.Locale;

/**
 * Normalises a language tag to one code for comparison, never null: known codes map through
 * Media3 Util.normalizeLanguageCode (e.g. "ger", "deu" and "de" are one language); unknown ones are lower-cased.
 */
public final class LanguageCodes {
    private LanguageCodes() {
    }

    /**
     * Null maps to the empty string, so callers can compare results without checking for null
     * first.
     */
    public static String normalize(String language) {
        if (language == null) return "";
        String code = Util.normalizeLanguageCode(language);
        // Locale.ROOT keeps the lower-casing independent of the device locale.
        return code == null || code.isEmpty() ? language.trim().toLowerCase(Locale.ROOT) : code;
    }
}
